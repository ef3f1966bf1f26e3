/*
 * Shows one chat's messages and lets the user send text, media, a map location and voice
 * recordings, and open a chat menu. onCreate resolves the chat from the chat_id or contact_id
 * extra and registers this screen as its observer, so onResponse reloads the message cursor on
 * append and delete events. onStart fills the toolbar and calls refreshData; onStop releases the
 * cursor. Attachments take one path: a permission check, a picker started with a request code,
 * then onActivityResult hands the returned Uri to MessageHandler.startMediaSend. Voice notes use
 * the recorder field, the record panel and a one-second Timer.
 */
package kz.prirodor.messenger.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import kz.prirodor.messenger.SalemApplication;
import kz.prirodor.messenger.cache.BitmapCache;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.cache.StorageDatabase;
import kz.prirodor.messenger.listeners.ResponseListener;
import kz.prirodor.messenger.media.MediaFiles;
import kz.prirodor.messenger.media.MessageHandler;
import kz.prirodor.messenger.media.UiNotifier;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.ChatEvent;
import kz.prirodor.messenger.model.MessageType;
import kz.prirodor.messenger.model.UserState;
import kz.prirodor.messenger.ui.adapter.MessageListAdapter;
import kz.prirodor.messenger.ui.view.ChatMenuListener;
import kz.prirodor.messenger.ui.view.ChatSendMessageBar;
import kz.salem.R;

public class ChatActivity extends XmppBaseActivity implements PopupMenu.OnMenuItemClickListener, ResponseListener, ChatMenuListener {
    /**
     * Both helpers are built with this activity; the selection listener is given to the message
     * adapter in onCreate.
     */
    final ChatSelectionListener selectionListener = new ChatSelectionListener(this);
    final ChatActionModeCallback actionModeCallback = new ChatActionModeCallback(this);
    RecyclerView messagesList;
    Chat chat;
    private ImageView popupMenuButton;
    android.support.v7.view.ActionMode actionMode;
    private TextView toolbarTitle;
    private ImageView avatar;
    private TextView warningText;
    private Uri photoUri = null;
    private ImageView indicatorOnlineStatus;
    private ChatSendMessageBar messageEditBar;
    private MediaRecorder recorder = null;
    private FrameLayout recordLayout;
    private RelativeLayout blockedWarning;
    private Vibrator vibrator;
    /**
     * At most one timer exists at a time, since startRecordTimer cancels any earlier one before
     * creating its own.
     */
    private Timer recordTimer = null;
    TextView recordTimerText;
    File audioFile;
    /**
     * Set back to 0 by startRecordTimer; onRecordStop treats 0 as a clip too short to keep and
     * deletes its file.
     */
    int recordSeconds = 0;
    private TextView toolbarSubtitle;
    private Toolbar toolbar;
    private ImageView indicatorSecured;

    /**
     * The cast reads whatever adapter onCreate set; before setAdapter it returns null, which
     * onResponse and refreshData check for.
     */
    private MessageListAdapter getMessagesAdapter() {
        return (MessageListAdapter) messagesList.getAdapter();
    }

    /**
     * Only the yes button acts, through ChatLeaveListener; no just closes the dialog.
     */
    private void showLeaveGroupDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.menu_item_chat_group_leave).setMessage(R.string.message_chat_group_leave).setPositiveButton(getString(android.R.string.yes), new ChatLeaveListener(this)).setNegativeButton(getString(android.R.string.no), null).show();

    }

    /**
     * Same confirmation pattern as the leave dialog, with ChatClearListener on yes.
     */
    private void showClearChatDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.title_chat_clear).setMessage(R.string.message_chat_clear).setPositiveButton(getString(android.R.string.yes), new ChatClearListener(this)).setNegativeButton(getString(android.R.string.no), null).show();
    }

    /**
     * The camera writes to EXTRA_OUTPUT, so the URI is kept in a field (and in the saved state)
     * and read back for request code 1. The result intent is not used for that code.
     */
    private void takePhoto() {
        SalemApplication.startPending = true;
        Intent intent = new Intent();
        photoUri = MediaFiles.newCameraImageUri();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 1);
    }

    private void pickImage() {
        SalemApplication.startPending = true;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 2 returns a content Uri in the result's data, which onActivityResult sends
        // as an IMAGE message.
        startActivityForResult(Intent.createChooser(intent, "Выберите изображение"), 2);
    }

    private void pickVideo() {
        SalemApplication.startPending = true;
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Code 3 comes back to onActivityResult and is sent as a VIDEO message.
        startActivityForResult(Intent.createChooser(intent, "Выберите видео"), 3);
    }

    private void pickAudio() {
        SalemApplication.startPending = true;
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Code 4 comes back to onActivityResult and is sent as an AUDIO message.
        startActivityForResult(Intent.createChooser(intent, "Выберите аудио"), 4);
    }

    private void openGeoPicker() {
        Intent intent = new Intent(this, MapActivity.class);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // MapActivity's result returns to case 7 of onActivityResult, which reads lat, lon and
        // zoom string extras from it.
        startActivityForResult(intent, 7);
    }

    /**
     * Hides the record panel and gives input back even when nothing is recording; the timer and
     * recorder are torn down only when a recorder exists.
     */
    void stopRecording() {
        recordLayout.setVisibility(View.GONE);
        messageEditBar.setInputEnabled(true);
        if (recorder != null) {
            stopRecordTimer();
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // such as right after start; it is swallowed so release below still runs.
                recorder.stop();
            } catch (RuntimeException e) {
                //ignore
            }
            recorder.release();
            // Clearing the field tells onDestroy, onRecordCancel and onRecordStop that no
            // recording is left.
            recorder = null;
        }
    }

    void showDeleteMessagesDialog(Chat chat, Set messages) {
        // The selection set is copied into a new list now, so the confirm listener gets the
        // messages chosen at this moment even if the set changes later.
        final List messageList = new ArrayList(messages);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.title_delete_messages)
                .setMessage(R.string.message_delete_messages)
                .setPositiveButton(getString(android.R.string.yes), new MessagesConfirmListener(this, chat, messageList))
                .setNegativeButton(getString(android.R.string.no), null)
                .show();
    }

    @Override
    public void onResponse(Chat responseChat, ChatEvent event) {
        // Only append and delete events reload; every other event is ignored. The new cursor is
        // queried for this screen's chat field, not for responseChat.
        switch (event) {
            case MESSAGE_APPENDED:
            case MESSAGE_DELETED:
                if (getMessagesAdapter() != null) {
                    getMessagesAdapter().changeCursor(StorageDatabase.getInstance().getChatMessages(chat));
                    getMessagesAdapter().notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.mi_chat_group_leave:
                showLeaveGroupDialog();
                break;
            case R.id.mi_chat_clear:
                showClearChatDialog();
                break;
            case R.id.mi_chat_group_members:
                intent = new Intent(this, GroupSummaryActivity.class);
                intent.putExtra("chat_id", chat.getId());
                startActivity(intent);
                return false;
            case R.id.mi_chat_group_add:
                intent = new Intent(this, SelectContactActivity.class);
                intent.putExtra("group", 2);
                intent.putExtra("group_chat_id", chat.getId());
                startActivity(intent);
                return false;
            case R.id.mi_chat_setlock:
                intent = new Intent(this, SecuredSetlockActivity.class);
                intent.putExtra("chat_id", chat.getId());
                startActivity(intent);
                return true;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onAttachMenuItemClick(MenuItem item) {
        // Each storage attachment checks WRITE_EXTERNAL_STORAGE under its own code, which
        // onRequestPermissionsResult maps back to the same action. These permission codes differ
        // from the activity request codes: image uses permission 1 but result 2, photo uses
        // permission 2 but result 1.
        switch (item.getItemId()) {
            case R.id.mi_attach_image: {
                if (UiNotifier.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1)) {
                    this.pickImage();
                }
                break;
            }
            case R.id.mi_attach_photo: {
                if (UiNotifier.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 2)) {
                    this.takePhoto();
                }
                break;
            }
            case R.id.mi_attach_audio: {
                if (UiNotifier.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 3)) {
                    this.pickAudio();
                }
                break;
            }
            case R.id.mi_attach_video: {
                if (UiNotifier.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 4)) {
                    this.pickVideo();
                }
                break;
            }
            case R.id.mi_attach_geo: {
                // The geo picker starts without any permission check.
                this.openGeoPicker();
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    @Override
    public void finish() {
        // Each finish, including the up button and the early exits in onCreate, first brings
        // MainActivity forward; FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing
        // MainActivity in the task.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        super.finish();
    }

    public void showPopupMenu() {
        // Does nothing when no chat was resolved.
        if (this.chat != null) {
            PopupMenu popup = new PopupMenu(this, this.popupMenuButton);

            popup.setOnMenuItemClickListener(this);
            // Encrypted chats get the secured menu whatever their member count; the others pick
            // the single or group menu by isSingle.
            if (this.chat.isEncrypted()) {
                popup.inflate(R.menu.menu_secured_chat_internal);
                if (!this.chat.isAvailable()) {
                    // Item 0 of the secured menu is the entry disabled or retitled here, so
                    // reordering that menu resource changes which entry these lines touch.
                    popup.getMenu().getItem(0).setEnabled(false);
                } else if (this.chat.isPasswordProtected()) {
                    popup.getMenu().getItem(0).setTitle(R.string.menu_item_chat_resetlock);
                }
            } else {
                if (this.chat.isSingle()) {
                    popup.inflate(R.menu.menu_chat_internal);
                } else {
                    popup.inflate(R.menu.menu_chat_group_internal);
                }
            }
            popup.show();
        }
    }

    @Override
    public void onSendMessage() {
        String body = messageEditBar.getText();
        // Whitespace-only input is neither sent nor cleared; a non-blank body is sent untrimmed
        // and the bar is then emptied.
        if (this.chat != null && !body.trim().equals("")) {
            MessageHandler.sendTextMessage(this.chat, body);
            messageEditBar.setText("");
        }
    }

    @Override
    protected void onServiceReady() {
    }

    @Override
    protected void refreshData() {
        // onStart calls this after setting the title and avatar; it requeries the messages and
        // redraws the status views from the chat's current state.
        if (getMessagesAdapter() != null) {
            getMessagesAdapter().changeCursor(StorageDatabase.getInstance().getChatMessages(chat));
            getMessagesAdapter().notifyDataSetChanged();
        }

        // Reset indicators
        indicatorSecured.setVisibility(View.GONE);

        if (this.chat != null) {
            // An available chat shows the input bar; any other state hides it and shows the
            // warning panel instead.
            if (this.chat.isAvailable()) {
                messageEditBar.setVisibility(View.VISIBLE);
                blockedWarning.setVisibility(View.GONE);
                if (this.chat.isEncrypted()) {
                    indicatorSecured.setVisibility(View.VISIBLE);
                    indicatorSecured.setImageResource(R.drawable.ic_secured_active);
                }
            } else {
                // Check icon
                if (this.chat.isEncrypted()) {
                    indicatorSecured.setVisibility(View.VISIBLE);
                    indicatorSecured.setImageResource(R.drawable.ic_secured_inactive);
                }

                // Set text label if available
                switch (chat.getStatus()) {
                    case STATUS_INITIALIZING:
                        this.warningText.setText(this.getResources().getText(R.string.warning_chat_not_ready));
                        break;
                    case STATUS_BLOCKED:
                        this.warningText.setText(this.getResources().getText(R.string.warning_chat_blocked));
                        break;
                    case STATUS_DISABLED:
                        this.warningText.setText(this.getResources().getText(R.string.warning_chat_disabled));
                        break;
                    case STATUS_REMOVED_ON_REMOTE_SIDE:
                        this.warningText.setText(this.getResources().getText(R.string.warning_chat_removed));
                        break;
                }
                messageEditBar.setVisibility(View.GONE);
                blockedWarning.setVisibility(View.VISIBLE);
            }
            // Blocked overrides the online and offline dot.
            if (!this.chat.isBlocked()) {
                if (this.chat.isOnline()) {
                    this.indicatorOnlineStatus.setImageResource(R.drawable.indicator_online);
                } else {
                    this.indicatorOnlineStatus.setImageResource(R.drawable.indicator_offline);
                }
            } else {
                this.indicatorOnlineStatus.setImageResource(R.drawable.indicator_blocked);
            }
            // The subtitle is emptied and hidden on each refresh that has a chat.
            this.toolbarSubtitle.setVisibility(View.GONE);
            this.toolbarSubtitle.setText("");
        }
    }

    @Override
    public void onRecordAudio() {
        // Code 0 has no case in onRequestPermissionsResult, so a grant given there starts no
        // recording by itself.
        if (UiNotifier.checkPermission(this, Manifest.permission.RECORD_AUDIO, 0)) {
            // Input stays disabled for the whole recording; stopRecording, onRecordStop and the
            // failure path below enable it again.
            messageEditBar.setInputEnabled(false);
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            // API 10 and later record AAC at 44100 Hz and 32768 bit/s into an .m4a file; older
            // versions, which lack the AAC encoder, use AMR-NB at 8000 Hz and 12200 bit/s in 3GP.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                audioFile = MediaFiles.createPttFile("m4a");
                recorder.setAudioSamplingRate(44100);
                recorder.setAudioEncodingBitRate(32768);
                // setOutputFormat has to come before setAudioEncoder, and all setup before
                // prepare, or MediaRecorder throws IllegalStateException.
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            } else {
                audioFile = MediaFiles.createPttFile("3gp");
                recorder.setAudioSamplingRate(8000);
                recorder.setAudioEncodingBitRate(12200);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            recorder.setOutputFile(audioFile.getAbsolutePath());
            try {
                recorder.prepare();
                recorder.start();
                // The timer starts before the panel appears, so its text already reads the
                // formatted zero.
                startRecordTimer();
                recordLayout.setVisibility(View.VISIBLE);
                // A 100 ms pulse marks the start; cancelling uses a longer 200 ms one.
                vibrator.vibrate(100);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                // After a failed prepare or start (start throws while another app holds the
                // microphone), the recorder is released and cleared and the input given back.
                // Elsewhere a non-null recorder means a recording is running.
                recorder.release();
                recorder = null;
                messageEditBar.setInputEnabled(true);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Non-OK results, such as a cancelled picker, send nothing. Code 1 uses photoUri and
        // ignores the intent; codes 2 to 5 send the intent's data Uri only when an intent came
        // back.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    MessageHandler.startMediaSend(MessageType.IMAGE, chat, photoUri);
                    break;
                }
                case 2: {
                    if (intent != null) {
                        MessageHandler.startMediaSend(MessageType.IMAGE, chat, intent.getData());
                        Log.d("!", ">>");
                    }
                    break;
                }
                case 3: {
                    if (intent != null) {
                        MessageHandler.startMediaSend(MessageType.VIDEO, chat, intent.getData());
                    }
                    break;
                }
                case 4: {
                    if (intent != null) {
                        MessageHandler.startMediaSend(MessageType.AUDIO, chat, intent.getData());
                    }
                    break;
                }
                case 5: {
                    if (intent != null) {
                        MessageHandler.startMediaSend(MessageType.FILE, chat, intent.getData());
                    }
                    break;
                }
                case 7: {
                    if (intent != null) {
                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme("geo")
                                .authority("local")
                                .appendQueryParameter("latitude", intent.getStringExtra("lat"))
                                .appendQueryParameter("longitude", intent.getStringExtra("lon"))
                                .appendQueryParameter("zoom", intent.getStringExtra("zoom"));
                        MessageHandler.startMediaSend(MessageType.GEO, chat, builder.build());
                    }
                    break;
                }
            }
        }
    }

    /**
     * The camera may outlast this screen, so the photo's URI is kept for the re-created one.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo_uri", photoUri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored before anything else, so a camera result delivered to a re-created screen
            // finds the Uri.
            photoUri = savedInstanceState.getParcelable("photo_uri");
        }
        this.setContentView(R.layout.activity_chat);
        this.vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar_actionbar);
        this.setSupportActionBar(this.toolbar);
        this.toolbarTitle = (TextView) this.findViewById(R.id.toolbar_title);
        this.toolbarSubtitle = (TextView) this.findViewById(R.id.toolbar_subtitle);
        this.warningText = (TextView) this.findViewById(R.id.warning_text);
        this.indicatorOnlineStatus = (ImageView) this.findViewById(R.id.indicator_online_status);
        this.popupMenuButton = (ImageView) this.findViewById(R.id.popup_menu_button);
        // Only whether the statusBadge extra is present matters, not its value; the flag is used
        // only on the contact_id path.
        boolean encrypted = getIntent().hasExtra("statusBadge");
        if (this.getIntent().hasExtra("chat_id")) {
            // A chat_id must name a chat known to requireChat, while a contact_id may create the
            // chat; with neither extra the screen closes.
            this.chat = ChatManager.getInstance().requireChat(this.getIntent().getExtras().getString("chat_id"));
        } else if (this.getIntent().hasExtra("contact_id")) {
            this.chat = ChatManager.getInstance().getOrCreateChat(this.getIntent().getExtras().getString("contact_id"), encrypted);
        } else {
            // When finish is called inside onCreate, the platform goes straight to onDestroy
            // without onStart, onResume or onPause, so those methods never see a null chat or
            // unset views.
            finish();
            return;
        }

        if (this.chat.isEncrypted() && this.chat.isLockedWithoutKey()) {
            Intent intent = new Intent(this, SecuredUnlockActivity.class);
            intent.putExtra("chat_id", chat.getId());
            // finish runs before the unlock screen starts, so MainActivity comes forward first and
            // the unlock screen lands above it; none of the views below are set up in this branch.
            this.finish();
            startActivity(intent);
        } else {
            // Paired with removeObserver in onDestroy; from here on onResponse receives this
            // chat's events.
            this.chat.addObserver(this);
            this.recordLayout = (FrameLayout) this.findViewById(R.id.record_layout);
            this.blockedWarning = (RelativeLayout) this.findViewById(R.id.blocked_warning);
            this.recordTimerText = (TextView) this.findViewById(R.id.record_timer_text);
            this.messageEditBar = (ChatSendMessageBar) this.findViewById(R.id.message_edit_bar);
            this.messageEditBar.setEventsListener(this);
            this.messagesList = (RecyclerView) this.findViewById(R.id.messages_list);
            // reverseLayout true puts position 0 at the bottom of the list and fills upward from
            // there.
            LinearLayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
            this.messagesList.setHasFixedSize(false);
            this.messagesList.setLayoutManager(layout);
            this.messagesList.setAdapter(new MessageListAdapter(selectionListener));
            this.popupMenuButton.setOnClickListener(new ChatClickListener(this));
            this.avatar = (ImageView) this.findViewById(R.id.avatar);
            TextView cancelHint = (TextView) this.findViewById(R.id.record_cancel_hint);
            Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            Animation animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            cancelHint.startAnimation(animationFadeIn);
            cancelHint.startAnimation(animationFadeOut);
            this.indicatorSecured = (ImageView) this.findViewById(R.id.indicator_secured);
            // Content shared through SendActivity: a text waits in the input, images are sent.
            // Only on the first creation: a re-created screen gets the same intent again.
            if (savedInstanceState == null && getIntent().hasExtra(Intent.EXTRA_TEXT)) {
                messageEditBar.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
            }
            if (savedInstanceState == null && getIntent().hasExtra(Intent.EXTRA_STREAM)) {
                for (Uri uri : getIntent().<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
                    MessageHandler.startMediaSend(MessageType.IMAGE, chat, uri);
                }
            }
        }
    }

    /**
     * A recording still running is stopped and its recorder and timer released; the chat no
     * longer reports to this screen. Nothing was set up when onCreate finished early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recorder != null) {
            stopRecording();
        }
        if (chat != null) {
            chat.removeObserver(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the same popup as the toolbar button; every other key goes to the
        // default handling.
        boolean handled;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU: {
                handled = true;
                this.showPopupMenu();
                break;
            }
            default: {
                handled = super.onKeyDown(keyCode, event);
            }
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported handled; home goes through the finish override, so MainActivity
        // comes forward.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, which marks the chat as in the foreground again.
        this.chat.setInForeground(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 4 repeat the attach action that asked for the permission once it is granted;
        // an empty or denied result does nothing, and other codes, such as 0, are ignored.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.pickImage();
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.takePhoto();
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.pickAudio();
                }
                break;
            }
            case 4: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.pickVideo();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.chat.setInForeground(true);
        // The displayed status goes out on each resume, not once per screen.
        MessageHandler.sendDisplayedStatus(chat);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.toolbarTitle.setText(this.chat.getDisplayName());
        // The avatar is loaded for 48 dp, converted to pixels for the screen density.
        this.avatar.setImageBitmap(BitmapCache.getInstance().loadAvatar(this.chat, UiNotifier.dpToPx(48)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6 on, storage read access is requested here with code 0, which
            // onRequestPermissionsResult does not handle.
            UiNotifier.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, 0);
        }
        // Runs after any earlier onStop released the cursor and gives the adapter a fresh query.
        this.refreshData();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with refreshData in onStart, which requeries the messages when the screen shows
        // again.
        getMessagesAdapter().releaseCursor();
    }

    public void startRecordTimer() {
        // Cancelling first keeps a single running timer when a recording restarts.
        stopRecordTimer();
        recordSeconds = 0;
        recordTimerText.setText(UiNotifier.formatDuration(recordSeconds));
        recordTimer = new Timer();
        ChatTimerTask timerTask = new ChatTimerTask(this);
        // First run one second after the start, then every second; java.util.Timer runs the task
        // on its own background thread, not the UI thread.
        recordTimer.schedule(timerTask, 1000, 1000);
    }

    public void stopRecordTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
            // purge drops the cancelled tasks; clearing the field lets the next call see no timer.
            recordTimer.purge();
            recordTimer = null;
        }
    }

    @Override
    public void onRecordCancel() {
        // Does nothing when no recording runs; otherwise the file is deleted only after the
        // recorder is released.
        if (recorder != null) {
            vibrator.vibrate(200);
            stopRecording();
            audioFile.delete();
        }
    }

    @Override
    public void onTypingStop() {
        // Both stopping typing and clearing the input report STATE_ONLINE.
        MessageHandler.sendActivityState(chat, UserState.STATE_ONLINE);
    }

    /**
     * getToolbar runs after every layout is set, so it can find the views of the new layout.
     */
    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        getToolbar();
    }

    @Override
    public void onInputCleared() {
        MessageHandler.sendActivityState(chat, UserState.STATE_ONLINE);
    }

    @Override
    public void onTypingStart() {
        MessageHandler.sendActivityState(chat, UserState.STATE_PRINTING);
    }

    @Override
    public void onRecordStop() {
        // A recording with recordSeconds still 0 and an existing file is discarded at once; every
        // other case, including a 0-second one whose file is missing, takes the delayed path.
        if (this.recorder != null) {
            if (recordSeconds == 0 && audioFile.exists()) {
                stopRecording();
                audioFile.delete();
            } else {
                MediaRecorder detachedRecorder = recorder;
                // The field is cleared before the delayed stop, so onDestroy and onRecordCancel no
                // longer reach this recorder, which is handed to StopRecordingTask.
                recorder = null;
                recordLayout.setVisibility(View.GONE);
                // Panel and input are given back at once, while the recorder keeps capturing until
                // the task runs.
                messageEditBar.setInputEnabled(true);
                if (detachedRecorder != null) {
                    Timer timer = new Timer();
                    // The stop is scheduled 1000 ms later on a new Timer's thread.
                    timer.schedule(new StopRecordingTask(this, detachedRecorder), 1000);
                }
            }
        }
    }
}
