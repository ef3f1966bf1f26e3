// Stand-in for the FAB speed dial library (io.github.yavski:fab-speed-dial), which is not served here.
package io.github.yavski.fabspeeddial;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.internal.NavigationMenu;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

/**
 * A floating "+" button; a click inflates the menu given by app:fabMenu, lets the listener prepare
 * it, and shows its visible items in a PopupMenu anchored on the button. The chosen item goes to
 * the listener's onMenuItemSelected, a dismiss to onMenuClosed.
 */
public class FabSpeedDial extends FrameLayout {
    public interface MenuListener {
        boolean onPrepareMenu(NavigationMenu navigationMenu);

        boolean onMenuItemSelected(MenuItem menuItem);

        void onMenuClosed();
    }

    private final int menuId;
    private final FloatingActionButton button;
    private MenuListener menuListener;

    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
                context.getResources().getIdentifier("fabMenu", "attr", context.getPackageName())});
        menuId = a.getResourceId(0, 0);
        a.recycle();
        // The icon is always the platform add drawable, and only app:fabMenu is read from the
        // attributes. The library also honours attributes such as app:fabDrawable and
        // app:fabGravity, which have no effect here.
        button = new FloatingActionButton(context);
        button.setImageResource(android.R.drawable.ic_input_add);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    private void openMenu() {
        final NavigationMenu menu = new NavigationMenu(getContext());
        new MenuInflater(getContext()).inflate(menuId, menu);
        if (menuListener != null && !menuListener.onPrepareMenu(menu)) {
            return;
        }
        // The library fans the items out as labelled mini buttons with an animation. A plain
        // anchored PopupMenu stands in for that.
        PopupMenu popup = new PopupMenu(getContext(), button);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                popup.getMenu().add(item.getGroupId(), item.getItemId(), Menu.NONE, item.getTitle()).setIcon(item.getIcon());
            }
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return menuListener != null && menuListener.onMenuItemSelected(menu.findItem(item.getItemId()));
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                if (menuListener != null) {
                    menuListener.onMenuClosed();
                }
            }
        });
        popup.show();
    }
}
