/*
 * An image button that shows a media message's action as one icon per MediaActionState and draws a
 * white circular progress arc over it. setCurrentState swaps the icon and setProgress stores a
 * percentage. Both invalidate the view, so draw repaints the arc inside bounds that are recomputed
 * on every measure.
 */
package kz.prirodor.messenger.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

import kz.prirodor.messenger.media.UiNotifier;
import kz.salem.R;

public class MediaActionButton extends ImageButton {

    /**
     * Rectangle for the arc; it stays empty until the first onMeasure fills it.
     */
    private RectF bounds = new RectF();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Starts as STOP, but no icon is set until setCurrentState is called.
     */
    private MediaActionState currentState = MediaActionState.STOP;
    private int progress = 0;

    public MediaActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Progress is a percentage. The arc starts at the top (-90 degrees) and sweeps clockwise;
        // for example, 25 gives 25*360/100 = 90 degrees. Multiplying before dividing keeps integer
        // division from losing small values.
        if (progress > 0) {
            canvas.drawArc(bounds, -90, progress * 360 / 100, false, paint);
        }
    }

    public MediaActionState getCurrentState() {
        return currentState;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Insets the arc by 5dp plus 5 pixels on every side, which keeps the 5-pixel rounded
        // stroke away from the view's edges.
        bounds.set(UiNotifier.dpToPx(5) + 5, UiNotifier.dpToPx(5) + 5, getMeasuredWidth() - UiNotifier.dpToPx(5) - 5, getMeasuredHeight() - UiNotifier.dpToPx(5) - 5);
    }

    public void setCurrentState(MediaActionState currentState) {
        this.currentState = currentState;
        switch (this.currentState) {
            case UPLOAD:
                setImageResource(R.drawable.ic_arrow_up_bold_circle_outline);
                break;
            case DOWNLOAD:
                setImageResource(R.drawable.ic_arrow_down_bold_circle_outline);
                break;
            case STOP:
                setImageResource(R.drawable.ic_stop_circle_outline);
                break;
            case PAUSE:
                setImageResource(R.drawable.ic_pause_circle_outline);
                break;
            case PLAY:
                setImageResource(R.drawable.ic_play_circle_outline);
                break;
        }
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

}
