package kz.prirodor.messenger.cache;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;

import kz.prirodor.messenger.SalemApplication;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.media.UiNotifier;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.services.ClientMainService;
import kz.prirodor.messenger.ui.activities.ChatActivity;
import kz.prirodor.messenger.ui.activities.MainActivity;
import kz.salem.R;

/**
 * Класс для обработки вывода нотификации
 */
public class NewMessageNotifier {

    /**
     * Keys are chat ids and values are lists of Message in arrival order. Insertion order makes
     * the first unread chat the first entry. Both writers lock on this map.
     */
    final private LinkedHashMap unreadChats = new LinkedHashMap();
    private final NotificationManager notificationManager;
    private long lastAlertTime;
    private Chat currentChat;
    private boolean foreground;
    /**
     * Only slots 0 and 1 are loaded, and the two play methods use exactly those slots.
     */
    private final int[] soundIds = new int[10];
    private SoundPool soundPool;
    private MediaPlayer mediaPlayer = MediaPlayer.create(SalemApplication.appContext, R.raw.sound_tick);

    private static volatile NewMessageNotifier instance = null;

    private NewMessageNotifier () {
        notificationManager = (NotificationManager) SalemApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 10 sounds can play at once on the music stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundIds[0] = soundPool.load(SalemApplication.appContext, R.raw.sound_tick, 1);
        soundIds[1] = soundPool.load(SalemApplication.appContext, R.raw.sound_tick2, 1);
    }

    /**
     * Gives one line per message and no trailing newline, so ["a","b"] becomes "a\nb" and an empty
     * list becomes "". Encrypted chats show the generic new_message text instead of the preview.
     */
    private CharSequence joinMessageTexts(ArrayList messages) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < messages.size(); i++) {
            builder.append(
                    ((Message)messages.get(i)).getChat().isEncrypted() ?
                            SalemApplication.appContext.getString(R.string.new_message) :
                            ((Message) messages.get(i)).getPreviewText().trim()
            );
            if (i != messages.size() - 1) {
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    /**
     * Double-checked locking. The volatile field is read once on the fast path and read again
     * under the lock, so only one instance is ever created.
     */
    public static NewMessageNotifier getInstance() {
        NewMessageNotifier localInstance = instance;
        if (localInstance == null) {
            synchronized (NewMessageNotifier.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new NewMessageNotifier();
                }
            }
        }
        return localInstance;
    }

    private void applyAccentColor(NotificationCompat.Builder builder) {
        builder.setColor(SalemApplication.appContext.getResources().getColor(R.color.chat_primary_text));
    }

    /**
     * Показ нотификации
     * @param alert - громкое или тихое
     */
    private void showNotification(boolean alert) {
        String notificationSound = Preferences.get("notifications_new_message_ringtone", "content://settings/system/notification_sound");
        boolean notificationVibrate = Preferences.get("notifications_new_message_vibrate", true);

        // Uses the same id as notify below, so clearing the last chat removes the posted
        // notification.
        if (unreadChats.size() == 0) {
            notificationManager.cancel(R.string.title_salem);
        } else {
            if (alert) {
                // Uses elapsedRealtime, which is monotonic and not moved by wall-clock changes.
                lastAlertTime = SystemClock.elapsedRealtime();
            }
            NotificationCompat.Builder builder;
            if (unreadChats.size() == 1) {
                builder = buildSingleNotification(alert);
            } else {
                builder = buildSummaryNotification();
            }

            // Silent re-posts, such as those from clearChat, and quiet hours get neither vibration
            // nor sound.
            if (alert && !isQuietTime()) {
                if (notificationVibrate) {
                    long[] pattern = new long[3];
                    pattern[0] = 0L;
                    pattern[1] = 210L;
                    pattern[2] = 70L;
                    builder.setVibrate(pattern);
                }
                if (notificationSound != null) {
                    builder.setSound(Uri.parse(notificationSound));
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(Notification.CATEGORY_MESSAGE);
            }

            applyAccentColor(builder);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setSmallIcon(R.drawable.ic_notification);

            Intent intent = new Intent(SalemApplication.appContext, ClientMainService.class);
            intent.setAction("clear_notification");
            builder.setDeleteIntent(PendingIntent.getService(SalemApplication.appContext, 0, intent, 0));

            builder.setLights(0xFF00FF00, 2000, 3000);

            Notification notification = builder.build();
            // A fixed id means each call replaces the previous notification instead of adding
            // another.
            notificationManager.notify(R.string.title_salem, notification);
        }
    }

    /**
     * With a null chat the intent carries no chat_id. Request code 0 with FLAG_UPDATE_CURRENT
     * makes every chat intent share one PendingIntent, and the latest call's extras replace
     * earlier ones.
     */
    private PendingIntent createChatIntent(Chat chat) {
        Intent intent = new Intent(SalemApplication.appContext, ChatActivity.class);
        intent.setAction(Intent.ACTION_VIEW);

        if (chat != null) {
            intent.putExtra("chat_id", chat.getId());
            intent.setType("view_chat");
        }

        return PendingIntent.getActivity(SalemApplication.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private NotificationCompat.Builder buildSingleNotification(boolean isAlert) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(SalemApplication.appContext);

        // Called only when the map has exactly one entry. An empty list gives a builder with none
        // of these fields set.
        ArrayList messages = (ArrayList) unreadChats.values().iterator().next();
        if (messages.size() >= 1) {
            Chat chat = ((Message) messages.get(0)).getChat();

            builder.setLargeIcon(BitmapCache.getInstance().loadAvatar(chat, UiNotifier.dpToPx(64)));

            builder.setContentTitle(chat.getDisplayName());
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(joinMessageTexts(messages)));
            builder.setContentText(chat.isEncrypted() ?
                    SalemApplication.appContext.getString(R.string.new_message) :
                    ((Message)messages.get(0)).getPreviewText().trim());
            if (isAlert) {
                // On alert the last message, the newest one, is used instead of the first.
                builder.setTicker(chat.isEncrypted() ?
                        SalemApplication.appContext.getString(R.string.new_message) :
                        ((Message)messages.get(messages.size() - 1)).getPreviewText().trim());
            }

            PendingIntent pendingIntent = createChatIntent(chat);
            builder.setContentIntent(pendingIntent);
        }

        return builder;
    }

    @SuppressLint("NewApi")
    private boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) SalemApplication.appContext.getSystemService(Context.POWER_SERVICE);
        // Before Lollipop only isScreenOn exists, and isInteractive takes over from API 21.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? powerManager.isScreenOn() : powerManager.isInteractive();
    }

    private NotificationCompat.Builder buildSummaryNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(SalemApplication.appContext);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(SalemApplication.appContext.getString(R.string.unread_chats, unreadChats.size()));

        StringBuilder text = new StringBuilder();
        Chat chat = null;
        // Each line shows the bold chat name and the preview of that chat's first unread message.
        for (Iterator iterator = unreadChats.values().iterator(); iterator.hasNext();) {
            ArrayList messages = (ArrayList) iterator.next();
            if (messages.size() > 0) {
                chat = ((Message)messages.get(0)).getChat();

                String name = chat.getDisplayName();
                inboxStyle.addLine(Html.fromHtml("<b>" + name + "</b> " +
                        (chat.isEncrypted() ?
                                SalemApplication.appContext.getString(R.string.new_message) :
                                ((Message) messages.get(0)).getPreviewText().trim())));

                text.append(name);
                text.append(", ");
            }
        }
        // Removes the trailing ", ", so "A, B, " becomes "A, B".
        if (text.length() >= 2) {
            text.delete(text.length() - 2, text.length());
        }

        builder.setContentTitle(SalemApplication.appContext.getString(R.string.unread_chats, unreadChats.size()));
        builder.setContentText(text.toString());
        builder.setStyle(inboxStyle);

        // chat is non-null only if at least one list was non-empty.
        if (chat != null) {
            PendingIntent pendingIntent = createMainIntent();
            builder.setContentIntent(pendingIntent);
        }

        return builder;
    }

    private PendingIntent createMainIntent() {
        Intent intent = new Intent(SalemApplication.appContext, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("chat_type", 1);

        return PendingIntent.getActivity(SalemApplication.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Очистка чата для исключения из нотификации
     * @param chat - исключающийся чат
     */
    public void clearChat(Chat chat) {
        synchronized (unreadChats) {
            // After removal the notification is re-posted silently, or cancelled if no chats
            // remain.
            unreadChats.remove(chat.getId());
            showNotification(false);
        }
    }

    /**
     * Проверка необходимости вывода нотификации
     * @param notifiable - сообщение, которое необходимо проверить
     * @return необходимость вывода нотификации
     */
    public boolean shouldNotify(Message notifiable) {
        // Skips messages without a sender, all messages when the global preference is off, and
        // muted chats.
        return notifiable.hasSender() && isNewMessageNotificationEnabled() && !notifiable.getChat().isMuted();
    }

    /**
     * Метод-функция для обработки новых сообщений
     * @param notifiable - новое сообщение
     */
    public void onNewMessage(Message notifiable) {
        if (shouldNotify(notifiable)) {
            boolean screenOn = isScreenOn();
            // Nothing is queued when the app is in front, the screen is on and this exact chat
            // object is open. The check compares references.
            if (!foreground || !screenOn || currentChat != notifiable.getChat()) {
                synchronized (unreadChats) {
                    ArrayList messages;
                    String chatId = notifiable.getChat().getId();
                    if (unreadChats.containsKey(chatId)) {
                        messages = (ArrayList) unreadChats.get(chatId);
                        messages.add(notifiable);
                    } else {
                        messages = new ArrayList();
                        messages.add(notifiable);
                        unreadChats.put(chatId, messages);
                    }
                    // Past the check above, foreground with the screen on means another chat is
                    // open or none is. The alert sounds when another chat is open and stays quiet
                    // when no chat is open.
                    showNotification(!foreground || currentChat != null || !screenOn);
                }
            }
        }
    }

    /**
     * A non-null chat is the one open on screen; null means no chat screen is in front.
     */
    public void setForegroundChat(Chat chat) {
        currentChat = chat;
        foreground = chat != null;
    }

    public boolean isNewMessageNotificationEnabled() {
        return Preferences.get("notifications_new_message", true);
    }

    /**
     * Проигрывание звука по новому сообщению
     * @param notifiable - сообщение
     */
    public void playPrimarySound(Message notifiable) {
        if (Preferences.get("notifications_active_chat_sounds", true)) {
            // Plays at full left and right volume, priority 1, no loop and normal rate.
            soundPool.play(soundIds[0], 1, 1, 1, 0, 1);
        }
    }

    public boolean isQuietTime() {
        boolean enableQuietTime = Preferences.get("enable_quiet_time", false);
        if (!enableQuietTime) {
            return false;
        } else {
            // Milliseconds after local midnight. Both default to 0, and with 0 and 0 no time is
            // ever inside the window.
            long quietTimeStart = Preferences.get("quiet_time_start", 0L);
            long quietTimeEnd = Preferences.get("quiet_time_end", 0L);
            Calendar now = Calendar.getInstance();
            long currentTime = ((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) * 60 + now.get(Calendar.SECOND)) * 1000L;
            // When end is before start the window wraps. With start 100 and end 50, the values 120
            // and 30 are quiet and 70 is not. Both bounds are exclusive.
            if (quietTimeEnd < quietTimeStart) {
                return currentTime > quietTimeStart || currentTime < quietTimeEnd;
            } else {
                return currentTime > quietTimeStart && currentTime < quietTimeEnd;
            }
        }
    }

    public void playSecondarySound(Message notifiable) {
        if (Preferences.get("notifications_active_chat_sounds", true)) {
            soundPool.play(soundIds[1], 1, 1, 1, 0, 1);
        }
    }
}
