/*
 * Opens the chat attach menu as a popup anchored on the tapped view and sends item clicks to the
 * send bar. It also uses reflection to make the popup show its item icons.
 */
package kz.prirodor.messenger.ui.view;

import android.support.v7.widget.PopupMenu;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import kz.salem.R;

class AttachMenuClickListener implements View.OnClickListener {

    final ChatSendMessageBar bar;

    AttachMenuClickListener(ChatSendMessageBar bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(View view) {
        PopupMenu popup = new PopupMenu(bar.context, view);
        popup.setOnMenuItemClickListener(bar);
        popup.inflate(R.menu.menu_chat_attach_media);
        // Finds the popup's private mPopup helper by field name and calls its
        // setForceShowIcon(true) by reflection. If no field has that name, nothing changes. If any
        // step throws, the error is printed and the menu is still shown.
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        popup.show();
    }

}
