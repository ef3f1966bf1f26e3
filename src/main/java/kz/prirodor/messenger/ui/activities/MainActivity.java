/*
 * Main screen: a searchable, sorted list of chats from `ChatManager`, a side drawer with the
 * account's profile header and navigation, and a speed-dial button. The `chats` list is shared
 * with the adapter and rebuilt in place by `loadChats` using `searchQuery`. Long-pressing a chat
 * stores it in `selectedItem` and opens a popup, whose remove and clear entries lead to yes/no
 * dialogs that pass the chat to helper click listeners. Setup is split across the lifecycle:
 * `onCreate` builds the list, toolbar and button, `onPostCreate` sets up the drawer, and
 * `onStart`, `onResume` and `refreshData` reload the chats. The helper listener classes are built
 * with this activity and reach its non-private members.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.PopupMenu;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.github.yavski.fabspeeddial.FabSpeedDial;

import java.util.ArrayList;
import java.util.Collections;

import kz.prirodor.messenger.listeners.ItemActionListener;
import kz.prirodor.messenger.model.Account;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.Chatable;
import kz.prirodor.messenger.cache.BitmapCache;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.media.UiNotifier;
import kz.prirodor.messenger.ui.DialogLauncher;
import kz.prirodor.messenger.ui.adapter.ContactListAdapter;
import kz.prirodor.messenger.ui.view.BezelImageView;
import kz.salem.R;

public class MainActivity extends XmppBaseActivity
        implements PopupMenu.OnMenuItemClickListener, ItemActionListener {

    private RecyclerView itemsList;

    /**
     * Written by `showChatMenu` and read by `onMenuItemClick`, since the popup callback only
     * receives the chosen menu item.
     */
    private Chatable selectedItem;
    private ContactListAdapter adapter;

    /**
     * Assigned in `onCreateOptionsMenu` from the search item's action view.
     */
    EditText searchField;
    /**
     * The three header views stay null until `setupDrawer` finds a navigation view, which
     * `updateProfileHeader` checks for.
     */
    private TextView profileName = null;

    private TextView profileUsername = null;
    /**
     * The adapter holds this instance, so `loadChats` must clear and refill it rather than replace
     * it.
     */
    private ArrayList chats = new ArrayList();
    private BezelImageView profileImage;

    /**
     * Starts empty and is read by `loadChats`; it is non-private so other classes in the package
     * can change it.
     */
    String searchQuery = "";

    private final MenuItemCompat.OnActionExpandListener expandListener = new SearchMenuListener(this);
    private final TextWatcher searchWatcher = new MainSearchWatcher(this);
    private Toolbar actionBarToolbar;
    DrawerLayout drawerLayout;
    Runnable pendingAction;

    /**
     * Only the secured variant adds the `statusBadge` extra; a plain chat starts the selection
     * screen with no extra at all.
     */
    public void openContactSelection(boolean secured) {
        final Intent intent = new Intent(this, SelectContactActivity.class);
        if (secured) {
            intent.putExtra("statusBadge", true);
        }
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(View view, Object entity) {
        return showChatMenu(view, (Chatable) entity);
    }

    /**
     * Stores the pressed entity in selectedItem first, because the menu callback onMenuItemClick only
     * gets the menu item. Only Chat entries get a popup; anything else returns false.
     */
    public boolean showChatMenu(final View view, final Chatable entity) {
        boolean result = false;

        this.selectedItem = entity;

        if (entity instanceof Chat) {
            final PopupMenu popup = new PopupMenu(this, view);
            popup.setOnMenuItemClickListener(this);

            popup.inflate(R.menu.menu_chat_external);
            popup.show();
            result = true;
        }

        return result;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The casts to `Chat` hold because `showChatMenu` opens this popup only for `Chat`
        // entries; true is returned for every item.
        switch (item.getItemId()) {
            case R.id.mi_chat_remove:
                showRemoveChatDialog((Chat) this.selectedItem);
                break;

            case R.id.mi_chat_clear:
                showClearChatDialog((Chat) this.selectedItem);
                break;
        }
        return true;
    }

    /**
     * Yes hands the chat to `MainRemoveClickListener`; no has a null listener, so it only
     * dismisses the dialog.
     */
    private void showRemoveChatDialog(final Chat chat) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.title_chat_remove)
                .setMessage(R.string.message_chat_remove)
                .setPositiveButton(getString(android.R.string.yes), new MainRemoveClickListener(this, chat))
                .setNegativeButton(getString(android.R.string.no), null)
                .show();
    }

    /**
     * Same dialog shape as remove, but the yes button goes to `MainClearClickListener`.
     */
    private void showClearChatDialog(final Chat chat) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.title_chat_clear)
                .setMessage(R.string.message_chat_clear)
                .setPositiveButton(getString(android.R.string.yes), new MainClearClickListener(this, chat))
                .setNegativeButton(getString(android.R.string.no), null)
                .show();
    }

    /**
     * The extra key tells which kind of id is passed: `chat_id` for a `Chat`, and `contact_id` for
     * any other `Chatable`.
     */
    public void openChat(View view, Chatable entity) {
        final Intent intent = new Intent(this, ChatActivity.class);
        if (entity instanceof Chat) {
            intent.putExtra("chat_id", entity.getId());
        } else {
            intent.putExtra("contact_id", entity.getId());
        }
        startActivity(intent);
    }

    @Override
    public void onItemClick(View view, Object entity) {
        openChat(view, (Chatable) entity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource is shared with the contact selection screen and supplies the search
        // item.
        getMenuInflater().inflate(R.menu.menu_select_contact, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        this.searchField = (EditText) MenuItemCompat.getActionView(searchItem).findViewById(R.id.search_field);
        this.searchField.addTextChangedListener(this.searchWatcher);

        MenuItemCompat.setOnActionExpandListener(searchItem, this.expandListener);
        return true;
    }

    /**
     * Keeps only the chats matching `searchQuery` and sorts them by `Chat`'s natural ordering. It
     * uses `adapter`, so it must not run before `onCreate` has created it.
     */
    final void loadChats() {
        this.chats.clear();

        for (Chat chat : ChatManager.getInstance().getChats()) {
            if (chat.matchesQuery(searchQuery)) {
                chats.add(chat);
            }
        }
        Collections.sort(this.chats);
        adapter.notifyDataSetChanged();
    }

    private void setupToolbar() {
        actionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(actionBarToolbar);
        ActionBar ab = getSupportActionBar();
        // `getSupportActionBar` can return null, so the back indicator is set only when an action
        // bar exists.
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.ic_back_button);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void startNewGroup() {
        final Intent intent = new Intent(this, SelectContactActivity.class);
        // The `group` extra with value 1 starts the selection screen in group mode.
        intent.putExtra("group", 1);
        startActivity(intent);
    }

    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Every drawer step is skipped when the layout has no `drawer_layout`; `isDrawerOpen` and
        // `closeDrawer` then do nothing.
        if (drawerLayout != null) {
            drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.theme_primary_dark));
            NavigationView navigationView = (NavigationView) drawerLayout.findViewById(R.id.navdrawer);
            if (navigationView != null) {
                // All three views come from the first header view of the navigation drawer.
                profileName = (TextView) navigationView.getHeaderView(0).findViewById(R.id.profile_name_text);
                profileUsername = (TextView) navigationView.getHeaderView(0).findViewById(R.id.profile_username_text);
                profileImage = (BezelImageView) navigationView.getHeaderView(0).findViewById(R.id.profile_image);

                navigationView.setNavigationItemSelectedListener(new NavigationListener(this));
            }
            Toolbar toolbar = getToolbar();
            if (toolbar != null) {
                toolbar.setNavigationIcon(R.drawable.ic_drawer);
                toolbar.setNavigationOnClickListener(new DrawerToggleClickListener(this));
            }
            drawerLayout.setDrawerListener(new MainDrawerListener(this));
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            // Open the drawer once on first launch
            if(!Preferences.isUserLearnedDrawer()) {
                // The flag is set before opening, so the drawer opens automatically only on the
                // first setup that finds it unset.
                Preferences.markUserLearnedDrawer();
                drawerLayout.openDrawer(GravityCompat.START);
            }
        }
    }

    /**
     * Ids not listed here are ignored.
     */
    void handleDrawerMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.mi_new_chat:
                openContactSelection(false);
                break;
            case R.id.mi_new_group_chat:
                startNewGroup();
                break;
            case R.id.mi_new_secured_chat:
                openContactSelection(true);
                break;
            case R.id.mi_invite:
                startActivity(new Intent(this, InviteContactActivity.class));
                break;
            case R.id.mi_settings:
                openSettings();
                break;
            case R.id.mi_about:
                DialogLauncher.showAboutDialog(this);
                break;
        }
    }

    private void updateProfileHeader() {
        // profileName guards all three header views because setupDrawer assigns them together; a
        // refused account has been logged out and has no phone to show.
        if (profileName != null && Account.getInstance().isLoggedIn()) {
            profileName.setText(Account.getInstance().getDisplayName());
            profileUsername.setText(Account.formatPhone(Account.getInstance().getAccountName()));
            profileImage.setImageBitmap(BitmapCache.getInstance().loadGenericBitmap(Account.getInstance().getDisplayName(), UiNotifier.dpToPx(64), false));
        }
    }

    /**
     * False when there is no drawer, so back then falls through to the default behavior.
     */
    protected boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // closed.
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    public void openSettings() {
        final Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    protected void refreshData() {
        // The base refresh runs first, then the registration check, the header update and the chat
        // reload, in that order.
        super.refreshData();
        checkRegistration();
        updateProfileHeader();
        loadChats();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);
        // `checkRegistration` runs right after the layout is set and before the list and toolbar
        // are built.
        checkRegistration();
        
        this.itemsList = (RecyclerView) findViewById(R.id.items_list);
        this.adapter = new ContactListAdapter(this.chats, this);
        this.itemsList.setLayoutManager(new LinearLayoutManager(this.itemsList.getContext()));
        this.itemsList.addItemDecoration(
                new DividerItemDecoration(this,this));
        this.itemsList.setAdapter(this.adapter);
        this.itemsList.setItemAnimator(new DefaultItemAnimator());
        setupToolbar();
        FabSpeedDial fabSpeedDial = (FabSpeedDial) findViewById(R.id.fab_main);
        // The speed-dial button's choices go to `FabMenuListener`, built with this activity.
        fabSpeedDial.setMenuListener(new FabMenuListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateProfileHeader();
        loadChats();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // `onPostCreate` runs after `onStart`, so the drawer and header views exist before the
        // first `onResume` fills the header.
        setupDrawer();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The chats are loaded here and again in `onResume`, so they are current whether the
        // screen was stopped or only paused.
        loadChats();
    }
}
