/*
 * A chat message entity holding type, status, sender, body, send time and read flag. It is loaded
 * from a Cursor through the ChatManager cache, so each id yields one shared object, and
 * toContentValues builds values to store it. The body doubles as a JSON object of extra
 * properties, parsed lazily and written back whole by setProperty. In encrypted chats, a text body
 * is wrapped as a JSON "body" field and encrypted through the chat, and getPreviewText reverses
 * this. Status, read and media-state changes go to weakly held StanzaListeners. The chat is looked
 * up by id on every use, not held.
 */
package kz.prirodor.messenger.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import kz.prirodor.messenger.listeners.StanzaListener;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.cache.ContactsManager;
import kz.prirodor.messenger.media.MessageHandler;
import kz.prirodor.messenger.media.UiHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Message extends BaseEntity {
    protected MessageType type;
    protected String senderId = null;
    protected String body;
    protected MessageStatus status;
    /**
     * Defaults to the current time in seconds, not milliseconds, and is stored as is.
     */
    protected long timeSent = System.currentTimeMillis() / 1000L;
    /**
     * Held weakly, so getThread returns null if no thread was set or the thread object has been
     * collected.
     */
    private WeakReference threadRef;
    private Integer mediaState = null;
    /**
     * New messages count as read until setRead(false) is called or a stored row says otherwise.
     */
    private boolean read = true;
    private String chatId = null;
    private final ArrayList listeners = new ArrayList();
    private JSONObject jsonExtras = null;

    public boolean hasSender() {
        return senderId != null;
    }

    /**
     * Parses the body once and caches the result. If the body is null or not valid JSON, an empty
     * object is cached instead, and a later setProperty then replaces the body with that object's
     * JSON.
     */
    private JSONObject getExtras() {
        if (jsonExtras != null)
            return jsonExtras;
        if (body != null) {
            try {
                jsonExtras = new JSONObject(body);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        if (jsonExtras == null)
            jsonExtras = new JSONObject();
        return jsonExtras;
    }

    public static Message fromCursor(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex("_id"));
        // On a cache hit the cached object is returned without reading the row's other columns, so
        // in-memory state wins over the row.
        Message message = ChatManager.getInstance().getCachedMessage(id);
        if (message == null) {
            message = new Message();
            readCursor(message, cursor);
            message.chatId = cursor.getString(cursor.getColumnIndex("chat_id"));
            message.senderId = cursor.isNull(cursor.getColumnIndex("sender_id"))
                    ? null : cursor.getString(cursor.getColumnIndex("sender_id"));
            message.body = cursor.getString(cursor.getColumnIndex("body"));
            message.timeSent = cursor.getLong(cursor.getColumnIndex("time_sent"));
            message.type = MessageType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
            message.status = MessageStatus.fromCode(cursor.getInt(cursor.getColumnIndex("status")));
            // Only 1 counts as read; any other stored value gives false.
            message.read = cursor.getInt(cursor.getColumnIndex("read_status")) == 1;
            // Cached before any decryption, so lookups of this id made while decryptAndSave runs
            // find this same object.
            ChatManager.getInstance().cacheMessage(id, message);
            // Decryption is attempted only in an encrypted chat that is not locked without a key.
            // The type must also be UNKNOWN_ENCRYPTED, which MessageType.fromCode also gives for
            // any unrecognised code.
            if (message.isEncrypted() && message.getType() == MessageType.UNKNOWN_ENCRYPTED && !message.getChat().isLockedWithoutKey()) {
                MessageHandler.decryptAndSave(message);
            }
        }
        return message;
    }

    /**
     * Returns defaultValue when the key is missing or its value cannot be read as a long.
     */
    public Long getLongProperty(String key, Long defaultValue) {
        JSONObject targetJSON = getExtras();

        if (targetJSON.has(key)) {
            try {
                return targetJSON.getLong(key);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        return defaultValue;
    }

    public void setTimeSent(long time) {
        this.timeSent = time;
    }

    public void setMediaState(Integer state) {
        this.mediaState = state;
        // Notifies even when the new state equals the old one.
        this.notifyListeners(MessageEvent.MEDIA_STATE);
    }

    public void setThread(Thread thread) {
        this.threadRef = new WeakReference(thread);
    }

    public synchronized void addListener(StanzaListener listener) {
        this.listeners.add(new WeakReference(listener));
    }

    public void setChat(Chat chat) {
        this.chatId = chat.getId();
    }

    /**
     * Synchronized with addListener, so a listener cannot be added while this loop walks the list.
     */
    public synchronized void notifyListeners(MessageEvent state) {
        Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            WeakReference ref = (WeakReference) iterator.next();
            StanzaListener listener = (StanzaListener) ref.get();
            if (listener != null) {
                // On the main thread the listener is called synchronously. From any other thread,
                // a MessageEventTask with the same weak reference is posted and runs after this
                // method returns, and it skips a listener collected in between.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    listener.onMessageEvent(this, state);
                } else {
                    MessageEventTask task = new MessageEventTask(this, ref, state);
                    UiHandler.runOnUiThread(task);
                }
            } else {
                // Entries whose listener was collected are pruned during the same pass.
                iterator.remove();
            }
        }

    }

    public void setStatus(MessageStatus status) {
        // The first time a message reaches SENT, the time in seconds is recorded under
        // read_sent_time. The key is not overwritten later, and it is set before the status
        // changes and listeners are told.
        if (status == MessageStatus.SENT && !this.hasParam("read_sent_time")) {
            this.setParam("read_sent_time", System.currentTimeMillis() / 1000L);
        }

        this.status = status;
        this.notifyListeners(MessageEvent.STATUS);
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public void setRead(boolean isRead) {
        // Shares read_sent_time with setStatus, so whichever of SENT or read comes first sets it.
        // Setting read to false leaves it untouched.
        if (isRead && !this.hasParam("read_sent_time")) {
            this.setParam("read_sent_time", System.currentTimeMillis() / 1000L);
        }

        this.read = isRead;
        this.notifyListeners(MessageEvent.READ_STATUS);
    }

    /**
     * Returns defaultValue when the key is missing or its value cannot be read as an int.
     */
    public Integer getIntProperty(String key, Integer defaultValue) {
        JSONObject jsonTarget = getExtras();

        if (jsonTarget.has(key)) {
            try {
                return jsonTarget.getInt(key);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return defaultValue;
    }

    public String getStringProperty(String key, String defaultValue) {
        JSONObject json = getExtras();
        if (json.has(key)) {
            try {
                return json.getString(key);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * A null value removes the key. The whole extras object is then written back as the body
     * through setEncryptedBody, so no encryption is applied; for example, body "{}" with
     * setProperty("w", 320) becomes "{"w":320}". A failed put is printed, and the body is still
     * rewritten.
     */
    public void setProperty(final String key, Object val) {
        JSONObject json = getExtras();
        if (val == null) {
            json.remove(key);
        } else {
            try {
                json.put(key, val);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.setEncryptedBody(json.toString());
    }

    /**
     * Stores the id of the contact found for this system id, not the system id itself.
     */
    public void setSenderId(String systemId) {
        // If no contact matches the system id, contact is null and the getId call throws
        // NullPointerException.
        Contact contact = ContactsManager.getInstance().findBySystemId(systemId);
        this.senderId = contact.getId();
    }

    public void setBody(String body) {
        // Only TEXT messages change here, so the type must be set before the body. Other types
        // keep their body unless setEncryptedBody or setProperty is used.
        if (this.type == MessageType.TEXT) {
            if (!this.isEncrypted()) {
                this.body = body;
            } else {
                // The text is wrapped as {"body": text} and then encrypted by the chat. Any
                // exception leaves the previous body in place without notice.
                try {
                    JSONObject wrapper = new JSONObject();
                    wrapper.put("body", body);
                    body = wrapper.toString();
                    body = this.getChat().encryptText(body);
                    this.body = body;
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void setEncryptedBody(String encryptedBody) {
        this.body = encryptedBody;
    }

    public boolean hasProperty(String key) {
        return getExtras().has(key);
    }

    public Thread getThread() {
        return this.threadRef != null ? (Thread) this.threadRef.get() : null;
    }

    public boolean isPlayable() {
        return this.type.isPlayable();
    }

    public boolean isIncoming() {
        return hasSender();
    }

    public String getSenderName() {
        Contact contact = ContactsManager.getInstance().findById(this.senderId);
        if (contact != null) {
            return contact.getDisplayName();
        }
        return null;
    }

    public boolean isEncrypted() {
        // If the chat lookup gives null, the message is treated as unencrypted.
        return getChat()!=null?this.getChat().isEncrypted():false;
    }

    /**
     * A TEXT message with a body returns its text. When encrypted, the body is decrypted and its
     * "body" field is unwrapped; if that JSON step fails, the whole decrypted string is used, and
     * an exception from that second decrypt is not caught. Every other case, including TEXT with a
     * null body, gets a fixed Russian label by type. For example IMAGE gives the word for image,
     * and UNKNOWN_ENCRYPTED gives "".
     */
    public String getPreviewText() {
        String text;
        if (this.type == MessageType.TEXT && this.body != null) {
            if (!this.isEncrypted()) {
                text = this.body;
            } else {
                try {
                    JSONObject json = new JSONObject(this.getChat().decryptText(this.body));
                    text = json.getString("body");
                } catch (Exception e) {
                    text = this.getChat().decryptText(this.body);
                }
            }

            return text;
        } else {
            switch (this.type) {
                case IMAGE:
                    text = "Изображение";
                    break;
                case VIDEO:
                    text = "Видео";
                    break;
                case AUDIO:
                    text = "Аудио";
                    break;
                case RECORD:
                    text = "Запись";
                    break;
                case GEO:
                    text = "Место";
                    break;
                case FILE:
                    text = "Файл";
                    break;
                case CONTACT:
                    text = "Контакт";
                    break;
                default:
                    text = "";
            }
            return text;
        }
    }

    public boolean isComplete() {
        return this.status.isComplete();
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        writeValues(this, cv);
        cv.put("chat_id", this.chatId);
        // A missing sender is stored as SQL NULL, which keeps isIncoming false for outgoing
        // messages after reload.
        if(senderId != null)
            cv.put("sender_id", senderId);
        else{
            cv.putNull("sender_id");
        }

        cv.put("body", this.body);
        cv.put("time_sent", this.timeSent);
        cv.put("read_status", read ? 1 : 0);
        // status and type must be non-null here. The extra properties have no column of their own,
        // because they live inside the body.
        cv.put("status", this.status.getCode());
        cv.put("type", this.type.getCode());
        return cv;
    }

    public String getChatId() {
        return this.chatId;
    }

    public Chat getChat() {
        // Resolved through ChatManager on every call, so it follows the chat id alone.
        return ChatManager.getInstance().requireChat(this.chatId);
    }

    public MessageStatus getStatus() {
        return this.status;
    }

    public MessageType getType() {
        return this.type;
    }

    public String getBody() {
        return this.body;
    }

    public long getTimeSent() {
        return this.timeSent;
    }

    public boolean isRead() {
        return this.read;
    }

    public Integer getMediaState() {
        return this.mediaState;
    }

    public boolean hasAttachment() {
        return type.isAttachment();
    }
}
