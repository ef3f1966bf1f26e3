/*
 * An ImageView subclass with only the inflation constructor, so it can be used in XML. It adds no
 * behaviour.
 */
package kz.prirodor.messenger.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The drawer header's profile picture.
 */
public class BezelImageView extends ImageView {

    public BezelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
