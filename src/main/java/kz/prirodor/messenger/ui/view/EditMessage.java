/*
 * Reports typing state changes of a message input through the ChatItemCallback set by its owner.
 * onTextChanged starts a typing burst and re-arms one delayed runnable after every change.
 * Emptying the text ends the burst at once.
 */
package kz.prirodor.messenger.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Message input that reports typing: onStart on the first change, onStop once no change came for
 * TYPING_TIMEOUT ms (EditMessageRunnable), onReset when the text is emptied.
 */
public class EditMessage extends EditText {

    /**
     * Quiet time in milliseconds after the last change before the stop runnable runs: text changed
     * at t = 0 and t = 1000 gives onStart once, and the runnable runs at t = 4000 unless another
     * change comes first.
     */
    private static final long TYPING_TIMEOUT = 3000;

    /**
     * One shared instance, so removeCallbacks can find and drop the pending post before it is
     * posted again.
     */
    private final Runnable stopTyping = new EditMessageRunnable(this);

    /**
     * Guards against duplicate onStart calls: only the first non-empty change of a burst sets it
     * and notifies.
     */
    boolean typing = false;
    ChatItemCallback callback;

    public EditMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The super constructor sets the text before the fields exist.
        if (callback == null) {
            return;
        }
        // Each change drops the pending stop, so the timeout counts from the latest change and not
        // the first.
        removeCallbacks(stopTyping);
        if (text.length() > 0) {
            if (!typing) {
                typing = true;
                callback.onStart();
            }
            // Posted on every non-empty change, including the first one, so a single keystroke
            // still leads to a stop.
            postDelayed(stopTyping, TYPING_TIMEOUT);
        } else if (typing) {
            typing = false;
            callback.onReset();
        }
    }

}
