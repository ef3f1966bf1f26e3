/*
 * An ImageView subclass for message previews. Its two constructors only pass their arguments
 * through, and it adds no behavior.
 */
package kz.prirodor.messenger.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MessageItemPreview extends ImageView {

    public MessageItemPreview(Context context) {
        super(context);
    }

    public MessageItemPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
