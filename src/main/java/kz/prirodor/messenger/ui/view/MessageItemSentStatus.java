/*
 * Shows a message's delivery status as an icon: a clock for pending, one check for sent, a double
 * check for received, and a green-tinted double check for read. setStatus maps MessageStatus
 * values onto the four show methods, and each show method applies its own multiply color filter.
 */
package kz.prirodor.messenger.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import kz.prirodor.messenger.model.MessageStatus;
import kz.salem.R;

public class MessageItemSentStatus extends ImageView {

    /**
     * The one- and two-argument constructors call ImageView directly, not the three-argument
     * constructor. The initial dark gray filter is therefore set only when the three-argument
     * constructor is used.
     */
    public MessageItemSentStatus(Context context) {
        super(context, null);
    }

    public MessageItemSentStatus(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public MessageItemSentStatus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
    }

    public void showPending() {
        setImageResource(R.drawable.ic_clock);
        setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
    }

    public void showSent() {
        setImageResource(R.drawable.ic_check);
        setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
    }

    public void showReceived() {
        setImageResource(R.drawable.ic_check_all);
        setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Uses the same icon as received; only the green tint marks a message as read.
     */
    public void showRead() {
        setImageResource(R.drawable.ic_check_all);
        setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Any status without a case leaves the icon unchanged. A null status throws when switched on.
     */
    public void setStatus(MessageStatus status) {
        switch (status) {
            case SENT:
                showSent();
                break;
            case SEND_RECEIVED:
                showReceived();
                break;
            case SEND_DISPLAYED:
                showRead();
                break;
            case UNSENT:
            case SEND_PENDING:
            case SEND_MEDIA_UPLOAD_REGISTERED:
                showPending();
                break;
        }
    }
}
