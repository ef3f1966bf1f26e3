/*
 * Covers media in a chat with a registered peer. An image picked from storage and a camera photo
 * are sent, and their bytes are checked by downloading them through MapDownloader. A large file
 * uploaded with progress is downloaded by the app on a tap. Voice recording is tested for cancel,
 * send, playback with seeking, release of player and recorder, and a busy microphone. setUp grants
 * storage and audio permissions and gives every media source a fixed duration. openChat then fills
 * the peer, myId, screen and chat fields that the helpers and assertions use. Reflection reaches a
 * package-private listener type and private fields of ChatActivity and AudioPlayer.
 */
package kz.prirodor.messenger.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import kz.prirodor.messenger.AppHost;
import kz.prirodor.messenger.Peer;
import kz.prirodor.messenger.cache.AudioPlayer;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.cache.ContactsManager;
import kz.prirodor.messenger.cache.StorageDatabase;
import kz.prirodor.messenger.media.MediaFiles;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageStatus;
import kz.prirodor.messenger.model.MessageType;
import kz.prirodor.messenger.services.MapDownloader;
import kz.prirodor.messenger.ui.activities.ChatActivity;
import kz.prirodor.messenger.ui.view.ChatMessageItem;
import kz.prirodor.messenger.ui.view.ChatSendMessageBar;
import kz.prirodor.messenger.ui.view.MediaActionButton;
import kz.prirodor.messenger.ui.view.MediaActionState;
import kz.prirodor.messenger.xml.packet.Packet;
import kz.salem.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/** Job 8: media up and down over the file port (MapDownloader's progress too), voice record and playback. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * peer, myId, screen and chat are set by openChat and are only valid after it runs.
     */
    private Peer peer;
    private String myId;
    private ChatActivity screen;
    private Chat chat;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Every data source reports a 3000 ms duration with no preparation delay. Playback can
        // then start without waiting, and seeks work against a clip of known length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Registers the app's account with the peer's phone in its book, connects and opens their chat. */
    private void openChat(String app, String other) throws Exception {
        peer = Peer.register(AppHost.server(), other, "pw", "Bob");
        // The peer is in the app's contact book at login, so findBySystemId can map its account id
        // to the app's contact id.
        myId = AppHost.logInWithContacts(app, peer);
        String bob = ContactsManager.getInstance().findBySystemId(peer.accountId).getId();
        // The screen is opened by contact id. findSingleChat then gives the chat the tests read
        // last messages and statuses from.
        screen = AppHost.launch(ChatActivity.class, new Intent(AppHost.app(), ChatActivity.class).putExtra("contact_id", bob));
        chat = ChatManager.getInstance().findSingleChat(bob);
    }

    /** MapDownloader.upload or download with a listener (package-private type) keeping each percent. */
    private static boolean transfer(String method, File file, String fileId, List<Integer> percents) throws Exception {
        // The listener type is found by name and implemented with a Proxy because it cannot be
        // named from this package. Every call's first argument is taken as a percent and appended
        // to the list.
        Class<?> type = Class.forName("kz.prirodor.messenger.services.ProgressListener");
        Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> percents.add((Integer) a[0]));
        // Both upload and download are static and take the local file, the Uri from
        // Preferences.fromFileId and the listener. The Boolean result reports success.
        return (Boolean) MapDownloader.class.getMethod(method, File.class, Uri.class, type).invoke(null, file, Preferences.fromFileId(fileId), listener);
    }

    /** The chat's row showing a message of that type, once laid out (the looper clock runs for the screen's refresh). */
    private ChatMessageItem row(MessageType type) {
        // Returns null when no laid-out row has that type, which callers use as the condition to
        // keep waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppHost.layOut(screen);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.messages_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ChatMessageItem item = (ChatMessageItem) list.getChildAt(i);
            // Rows without a bound message are skipped, and the first row of the wanted type is
            // returned.
            if (item.getMessage() != null && item.getMessage().getType() == type) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void imageGoesUpAndAReceivedFileComesDownOnTap() throws Exception {
        openChat("77708000001", "77708000002");
        // A real 640x480 JPEG is written to the cache, so the picked Uri points to a decodable
        // image.
        File picked = new File(AppHost.app().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ((ChatSendMessageBar) screen.findViewById(R.id.message_edit_bar)).onMenuItemClick(new RoboMenuItem(R.id.mi_attach_image));
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // awaitPush waits for the message the app sent, which must be an IMAGE with JPEG content
        // type.
        Packet in = peer.awaitPush("message:message");
        assertEquals(MessageType.IMAGE.getCode(), (int) in.getData().getInteger("type"));
        assertEquals("image/jpeg", in.getData().getString("media_ct"));
        File got = File.createTempFile("got", ".jpg");
        // The server's copy must match the app's stored media file for the last message byte for
        // byte.
        assertTrue(transfer("download", got, in.getData().getString("media_file_id"), new ArrayList<>()));
        assertArrayEquals(Files.readAllBytes(MediaFiles.getMediaFile(chat.getLastMessage()).toPath()), Files.readAllBytes(got.toPath()));

        // Several hundred KB up through MapDownloader with progress, then down by the app on a tap.
        byte[] data = new byte[300 * 1024];
        // A fixed seed makes the 307200 bytes the same on every run.
        new Random(8).nextBytes(data);
        File upload = File.createTempFile("upload", ".pdf");
        Files.write(upload.toPath(), data);
        // Before uploading, the peer gets a file id with media_check, declaring the PDF type and
        // the exact size.
        String fileId = peer.request(Peer.packet("message:media_check", "content_type", "application/pdf", "size", data.length)).getData().getString("file_id");
        List<Integer> percents = new ArrayList<>();
        assertTrue(transfer("upload", upload, fileId, percents));
        // More than ten reports, the last at 100, show that progress arrives in steps and ends
        // complete.
        assertTrue(percents.size() > 10 && percents.get(percents.size() - 1) == 100);
        // The peer then sends the app a FILE message pointing at the uploaded id, with the size as
        // a string.
        peer.request(Peer.packet("message:message", "id", "p1", "recipient_id", myId, "type", MessageType.FILE.getCode(),
                "media_file_id", fileId, "media_filename", "notes.pdf", "media_ct", "application/pdf", "media_size", String.valueOf(data.length)));
        assertTrue(AppHost.waitFor(() -> row(MessageType.FILE) != null));
        assertTrue(AppHost.screenText(screen).contains("notes.pdf"));
        MediaActionButton button = (MediaActionButton) row(MessageType.FILE).findViewById(R.id.message_action_button);
        // An incoming file is not fetched on its own. Its button starts in DOWNLOAD, and the tap
        // begins the transfer.
        assertEquals(MediaActionState.DOWNLOAD, button.getCurrentState());
        button.performClick();
        Message received = row(MessageType.FILE).getMessage();
        // The download counts as done once the message is RECEIVED and the button is gone. The
        // saved file must then equal the random bytes.
        assertTrue(AppHost.waitFor(() -> received.getStatus() == MessageStatus.RECEIVED && button.getVisibility() == View.GONE));
        assertArrayEquals(data, Files.readAllBytes(MediaFiles.getMediaFile(received).toPath()));
    }

    @Test
    public void voiceRecordSendsOnReleaseDropsOnCancelAndPlaysWithSeek() throws Exception {
        openChat("77708000003", "77708000004");
        View send = screen.findViewById(R.id.send_button);
        // A touch down on the send button starts a recording. These events use zero times.
        send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Fills the recorder's target file so there is something to drop or send.
        File dropped = recording();
        // Releasing at x=-40, outside the button, cancels the recording, and its file must be
        // deleted.
        send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -40, 5, 0));
        assertFalse(dropped.exists());

        send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A second recording starts, and its 4000 bytes are kept to compare with what the peer
        // downloads.
        byte[] sound = Files.readAllBytes(recording().toPath());
        TextView timer = (TextView) screen.findViewById(R.id.record_timer_text);
        // Release waits until the timer shows 0:01.
        assertTrue(AppHost.waitFor(() -> timer.getText().toString().equals("0:01")));
        // Releasing at x=5, over the button, sends the recording as a RECORD message.
        send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(AppHost.waitFor(() -> chat.getLastMessage() != null && chat.getLastMessage().getType() == MessageType.RECORD));
        Packet in = peer.awaitPush("message:message");
        assertEquals(MessageType.RECORD.getCode(), (int) in.getData().getInteger("type"));
        // media_size must equal the file's byte count, here 4000.
        assertEquals(String.valueOf(sound.length), in.getData().getString("media_size"));
        File got = File.createTempFile("got", ".m4a");
        assertTrue(transfer("download", got, in.getData().getString("media_file_id"), new ArrayList<>()));
        assertArrayEquals(sound, Files.readAllBytes(got.toPath()));
        // Exactly one stored message shows that the cancelled recording left no message behind.
        try (Cursor rows = StorageDatabase.getInstance().getChatMessages(chat)) {
            assertEquals(1, rows.getCount());
        }
        // Playback is tried only once the message is SENT and its row is laid out.
        assertTrue(AppHost.waitFor(() -> chat.getLastMessage().getStatus() == MessageStatus.SENT && row(MessageType.RECORD) != null));

        View audio = row(MessageType.RECORD).findViewById(R.id.message_audio);
        MediaActionButton play = (MediaActionButton) audio.findViewById(R.id.item_audio_button);
        SeekBar seek = (SeekBar) audio.findViewById(R.id.seek);
        assertEquals(MediaActionState.PLAY, play.getCurrentState());
        play.performClick();
        assertTrue(AppHost.waitFor(() -> play.getCurrentState() == MediaActionState.PAUSE));
        // After the bar is set to 50, the listener's onStopTrackingTouch is called as when a user
        // lets go. Idling then lets the seek reach the player, whose progress must be half.
        seek.setProgress(50);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.5, AudioPlayer.getInstance().getProgress(), 0.01);
        // Advancing the clock 700 ms while playing must move the bar past 50, so playback updates
        // the bar by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(seek.getProgress() > 50);
        // The player is read before stopping so its shadow state can still be checked after
        // release.
        MediaPlayer first = player();
        play.performClick();
        assertEquals(MediaActionState.PLAY, play.getCurrentState());
        assertFalse(AudioPlayer.getInstance().hasPlayer());
        // A stopped clip's player is released, and so is the one a second clip replaces.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // Playing again creates a second player. A direct play through AudioPlayer, with a null
        // first argument and position 0, must end that player.
        play.performClick();
        assertTrue(AppHost.waitFor(() -> play.getCurrentState() == MediaActionState.PAUSE));
        MediaPlayer second = player();
        AudioPlayer.getInstance().play(null, MediaFiles.getCachedUri(row(MessageType.RECORD).getMessage()), 0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());

        // A recording still running when the screen closes is released; the chat no longer
        // reloads the closed screen's list.
        send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The recorder is read from ChatActivity's private field while it is still recording, so
        // its state can be checked after the screen closes.
        MediaRecorder running = ReflectionHelpers.getField(screen, "recorder");
        AppHost.back(screen);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(running).getState());
        // A text message sent after the screen closed must still reach the chat, while the closed
        // screen's list stays at zero items.
        peer.request(Peer.packet("message:message", "id", "v2", "recipient_id", myId, "type", 1, "body", "later"));
        assertTrue(AppHost.waitFor(() -> "later".equals(chat.getLastMessage().getBody())));
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.messages_list)).getAdapter().getItemCount());
    }

    /** The microphone held by another app: MediaRecorder.start throws. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            // Only start is replaced. Every other recorder call keeps ShadowMediaRecorder's
            // behaviour.
            throw new IllegalStateException("microphone busy");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void voiceRecordWithTheMicrophoneBusyGivesTheInputBack() throws Exception {
        openChat("77708000005", "77708000006");
        screen.findViewById(R.id.send_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // After the failed start, the attach button must be enabled and the record panel hidden,
        // as they were before the press.
        assertTrue(screen.findViewById(R.id.attach_button).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.record_layout).getVisibility());
    }

    /** The phone's media store, as far as the camera intent asks it: a scanned file keeps its URI. */
    public static class MediaScan extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Returns the file named by arg as a file Uri under EXTRA_STREAM. The other methods
            // return null or 0.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true tells the framework the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void photoTakenWhileTheScreenIsReCreatedIsSent() throws Exception {
        // Registering under the media store authority sends the app's calls for that authority to
        // MediaScan.
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        openChat("77708000007", "77708000008");
        ((ChatSendMessageBar) screen.findViewById(R.id.message_edit_bar)).onMenuItemClick(new RoboMenuItem(R.id.mi_attach_photo));
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        // The camera intent carries the output Uri, and the test writes the JPEG there itself, as
        // a camera app would.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen = AppHost.recreate(screen); // Android let the chat screen go while the camera was open
        // The result reaches the recreated screen with null data. The photo therefore has to be
        // found from state kept across recreation.
        shadowOf(screen).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        Packet in = peer.awaitPush("message:message");
        assertEquals(MessageType.IMAGE.getCode(), (int) in.getData().getInteger("type"));
        assertEquals("image/jpeg", in.getData().getString("media_ct"));
    }

    private static MediaPlayer player() {
        // Reads AudioPlayer's private player field so tests can inspect the current MediaPlayer's
        // shadow state.
        return ReflectionHelpers.getField(AudioPlayer.getInstance(), "player");
    }

    /** The file being recorded to, filled as the recorder would (Robolectric's recorder writes none). */
    private File recording() throws Exception {
        // The target file is read from ChatActivity's private audioFile field.
        Field f = ChatActivity.class.getDeclaredField("audioFile");
        f.setAccessible(true);
        File file = (File) f.get(screen);
        byte[] sound = new byte[4000];
        // Seeding with the file name's hash makes the 4000 bytes repeatable for a given name,
        // while different names get different bytes.
        new Random(file.getName().hashCode()).nextBytes(sound);
        Files.write(file.toPath(), sound);
        return file;
    }
}
