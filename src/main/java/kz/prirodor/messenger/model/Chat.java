package kz.prirodor.messenger.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kz.prirodor.messenger.attachments.Attachable;
import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.cache.StorageDatabase;
import kz.prirodor.messenger.cache.ContactsManager;
import kz.prirodor.messenger.cache.NewMessageNotifier;
import kz.prirodor.messenger.listeners.ResponseListener;
import kz.prirodor.messenger.media.Crypto;
import kz.prirodor.messenger.media.UiHandler;

/**
 * Chat state plus its keys. encryptedKey is what gets persisted, and plainKey is the usable key.
 */
public class Chat extends BaseEntity implements Chatable {
    protected String name = null;

    protected String systemName = null;
    protected String singleCounterpartId = null;
    protected String avatarHash = null;
    protected ChatType type = ChatType.TYPE_SINGLE;
    /**
     * Separate from BaseEntity.status: this one goes to the "status" column, the other to
     * "_status".
     */
    protected ContactStatus chatStatus = ContactStatus.STATUS_AVAILABLE;
    protected byte[] encryptedKey = null;
    protected byte[] plainKey = null;
    protected Map participants = new HashMap();
    private Message lastMessage = null;
    private boolean needsSync = false;
    private Integer unreadCount = null;
    private DhKeySize encryption = null;
    List observers = new ArrayList();

    private Attachable attachment = null;

    @Override
    public String getIdentifier() {
        // Always null for chats.
        return null;
    }

    /**
     * A null count means it was never loaded, so it is read from the database before incrementing.
     */
    private void incrementUnreadCount() {
        if (this.unreadCount == null) {
            this.unreadCount = StorageDatabase.getInstance().countUnread(getId());
        }
        this.unreadCount++;
    }

    public static Chat fromCursor(Cursor cursor) { // Метод записи всех полей чата из БД в поля структуры Chat
        Chat chat = new Chat();
        BaseEntity.readCursor(chat, cursor);
        chat.name = cursor.getString(cursor.getColumnIndex("name"));
        chat.systemName = cursor.getString(cursor.getColumnIndex("system_name"));
        if (!cursor.isNull(cursor.getColumnIndex("single_counterpart_id"))) {
            chat.singleCounterpartId = cursor.getString(cursor.getColumnIndex("single_counterpart_id"));
        }
        chat.avatarHash = cursor.getString(cursor.getColumnIndex("avatar_hash"));
        chat.type = ChatType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));

        if (!cursor.isNull(cursor.getColumnIndex("key"))) {
            // Runs after readCursor, so the locked param is already loaded when setKey checks
            // isPasswordProtected.
            chat.setKey(Base64.decode(cursor.getString(cursor.getColumnIndex("key")), Base64.NO_WRAP));
        }

        if (!cursor.isNull(cursor.getColumnIndex("encryption"))) {
            chat.encryption = DhKeySize.fromCode(cursor.getInt(cursor.getColumnIndex("encryption")));
        }

        chat.chatStatus = ContactStatus.fromCode(cursor.getInt(cursor.getColumnIndex("status")));

        ChatManager.getInstance().setLastMessage(chat, null);
        return chat;
    }

    private void setKey(byte[] bytes) {
        encryptedKey = new byte[bytes.length];
        System.arraycopy(bytes, 0, this.encryptedKey, 0, bytes.length);

        // For a password-protected chat plainKey stays null until unlock.
        if (!isPasswordProtected()) {
            plainKey = new byte[bytes.length];
            System.arraycopy(bytes, 0, this.plainKey, 0, bytes.length);
        }
    }

    @Override
    public boolean isOnline() {
        Contact counterpart = getSingleCounterpart();
        return counterpart != null ? counterpart.isOnline() : false;
    }

    // true, если у собеседника установлен флаг или чат заблокирован
    @Override
    public boolean isBlocked() {
        Contact contact = getSingleCounterpart();
        return contact != null && (contact.isBlocked() || this.chatStatus == ContactStatus.STATUS_BLOCKED);
    }

    // Поиск контакта, который находится в чате
    public Contact getSingleCounterpart() { //Поиск контакта, который находится в чате
        return ContactsManager.getInstance().findById(this.singleCounterpartId);
    }

    // Сравнение двух чатов
    public int compareByLastActivity(Chatable chatable) {
        if (!(chatable instanceof Chat)) {
            return 0;
        } else {
            Message message1 = this.getLastMessage();
            Message message2 = ((Chat) chatable).getLastMessage();
            // modifiedTime is in milliseconds and timeSent in seconds, as set in createMessage, so
            // this divides to compare like units.
            long modified1 = this.modifiedTime / 1000L;
            long modified2 = ((Chat) chatable).modifiedTime / 1000L;
            long time1 = message1 != null ? message1.getTimeSent() : modified1;
            long time2 = message2 != null ? message2.getTimeSent() : modified2;
            // The more recent chat sorts first.
            return time1 == time2 ? 0 : time1 > time2 ? -1 : 1;
        }
    }

    //Добавление нового слушателя чата
    public void addObserver(ResponseListener observer) {
        // Weak references keep the chat from holding listeners alive.
        this.observers.add(new WeakReference(observer));
    }

    //События, которые применяются к чату
    public void dispatchEvent(ChatEvent chatEvent) {
        // Posted to the UI handler, so listeners run later on that thread, not inside this call.
        UiHandler.post(new ChatListenerNotifier(this, chatEvent));
    }

    //Установка нового статуса чата
    public void setStatus(ContactStatus status) { //Установка нового статуса чата
        this.chatStatus = status;
        dispatchEvent(ChatEvent.STATUS);
    }

    //Установка типа чата
    public void setType(ChatType type) {
        this.type = type;
    }

    public void setEncryption(DhKeySize dhKeySize) {
        this.encryption = dhKeySize;
    }

    //Добавление нового участника разговора
    public void addParticipant(Contact contact) {
        this.addParticipant(contact, null);
    }

    //Добавление участников чата
    public void addParticipant(Contact contact, Integer rank) { //Добавление участников чата
        // A single chat keeps only the counterpart id. Other types key members by contact id, so
        // adding the same contact again replaces its entry.
        if (this.type == ChatType.TYPE_SINGLE) {
            this.singleCounterpartId = contact.getId();
        } else {
            ChatMember member = new ChatMember(this, contact, rank);
            this.participants.put(contact.getId(), member);
        }
    }

    //Привязка определённого сообщения к чату
    public void setLastMessage(Message message) {
        this.lastMessage = message;
    }

    //Установка статуса синхронизации
    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
        // The count restarts at 0, and appendMessage skips increments while sync is pending.
        if (needsSync) {
            this.resetUnreadCount();
        }
    }

    //Установка ключа чата
    public void setEncryptionKey(byte[] key) {
        this.plainKey = new byte[key.length];
        System.arraycopy(key, 0, this.plainKey, 0, key.length);

        this.encryptedKey = new byte[key.length];
        System.arraycopy(key, 0, this.encryptedKey, 0, key.length);

        // An empty locked value means the chat is not password-protected, so both key copies
        // match.
        setParam("locked", "");
    }

    //Удаление наблюдателя
    public void removeObserver(ResponseListener observer) {
        Iterator i = this.observers.iterator();
        while (i.hasNext()) {
            if (((WeakReference) i.next()).get() == observer) {
                i.remove();
            }
        }
    }

    //Добавление сообщения в конец чата
    public void appendMessage(Message message) {
        message.setChat(this);
        this.setLastMessage(message);
        if (message.hasSender() && !needsSync()) {
            this.incrementUnreadCount();
        }
        dispatchEvent(ChatEvent.MESSAGE_APPENDED);
    }

    //Расшифровка текста
    public String decryptText(String text) { //Расшифровка текста
        // Without plainKey (locked), encrypted text decrypts to "".
        if (isEncrypted()) {
            if (this.plainKey != null) {
                return Crypto.decryptString(this, text);
            }
            return "";
        }
        return text;
    }

    //Сравнение активности чатов
    @Override
    public int compareTo(Object obj) {
        return this.compareByLastActivity((Chatable) obj);
    }

    //Проверка, является ли контакт участником группового чата
    public boolean hasParticipant(String contactId) {
        if (this.type != ChatType.TYPE_SINGLE) {
            Iterator i = this.participants.entrySet().iterator();
            while (i.hasNext()) {
                if (((ChatMember) ((Map.Entry) i.next()).getValue()).getContactId().equals(contactId)) {
                    return true;
                }
            }
            return false;
        }
        // A single chat needs singleCounterpartId to be set here.
        return this.singleCounterpartId.equals(contactId);
    }

    //Название чата
    public String getName() {
        if (name == null) {
            return "";
        }
        return name;
    }

    //Шифровка текста
    public String encryptText(String text) { //Шифровка текста
        if (isEncrypted()) {
            if (plainKey != null) {
                return Crypto.encryptString(this, text);
            } else {
                return "";
            }
        }
        return text;
    }

    //Метод, считающий количество непрочитанных сообщений
    public long getUnreadCount() { //Метод, считающий количество непрочитанных сообщений
        if (this.unreadCount == null) {
            this.unreadCount = StorageDatabase.getInstance().countUnread(getId());
        }
        return this.unreadCount.intValue();
    }

    //Блокировка и разблокировка чата
    public boolean lockWithPassword(String password) {
        // Requires an encrypted chat that is currently unlocked. Changes are persisted before
        // returning true.
        if (isEncrypted() && plainKey != null) {
            // An empty password removes protection: the stored key becomes a plain copy and locked
            // is cleared.
            if (password.equals("")) {
                this.encryptedKey = new byte[this.plainKey.length];
                System.arraycopy(this.plainKey, 0, this.encryptedKey, 0, this.plainKey.length);
                setParam("locked", "");
            } else {
                // locked stores a digest of id + hash for checking the password. The key is
                // encrypted with a digest of hash + id, a different value.
                setParam("locked", Crypto.toHex(Crypto.sha256String(getId() + Crypto.md5Hex(password))));
                this.encryptedKey = Crypto.encryptAes(Crypto.sha256String(Crypto.md5Hex(password) + getId()), this.plainKey);
            }
            StorageDatabase.getInstance().updateChat(this);
            return true;
        }
        return false;
    }

    public ChatType getType() { //Тип чата
        return type;
    }

    //Разблокировка чата
    public boolean unlock(String password) {
        if (isEncrypted()) {
            // With an empty password, unlock is only reported when no password is stored. The
            // method still returns true.
            if (password.equals("")) {
                if (getStringParam("locked", "").equals("")) {
                    dispatchEvent(ChatEvent.SECURED_UNLOCKED);
                }
            } else {
                String hashed = getStringParam("locked", "");
                if (hashed.equals(Crypto.toHex(Crypto.sha256String(getId() + Crypto.md5Hex(password))))) {
                    // Recovers plainKey with the same hash + id digest used in lockWithPassword,
                    // then retries decrypting this chat's messages.
                    this.plainKey = Crypto.decryptAes(Crypto.sha256String(Crypto.md5Hex(password) + getId()), this.encryptedKey);
                    ChatManager.getInstance().retryDecrypt(getId());
                    dispatchEvent(ChatEvent.SECURED_UNLOCKED);
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // Получение списка участников чата
    // Карта (Разного рода таблица с ключами и значениями) Map
    public Map getParticipants() { // Получение списка участников чата
        return this.participants;
    }

    // Установка ваваниия чата
    public void setName(String name) { // Установка нового названия чата
        this.name = name;
    }


    // Создание нового сообщения - возможность отправки нового сообщения
    public Message createMessage() { // Создание нового сообщения - возможность отправки нового сообщения
        Message message = new Message();
        // Seconds, matching compareByLastActivity.
        message.timeSent = System.currentTimeMillis() / 1000L;
        message.setChat(this);
        message.status = MessageStatus.UNSENT;
        message.setRead(true);
        this.appendMessage(message);
        ChatManager.getInstance().cacheMessage(message.getId(), message);
        return message;
    }

    // Проверка на соответствия ищущего строку для соответствующего контакта
    public boolean matchesQuery(String searchString) { // Проверка на соответствия ищущего строку для соответствующего контакта
        // A null or empty query matches every chat, hidden ones included.
        if (searchString != null && searchString.length() != 0) {
            if (this.getStatus() == ContactStatus.STATUS_DISABLED_HIDDEN) {
                return false;
            } else {
                String query = searchString.toLowerCase(Locale.getDefault()).trim();
                String[] words = query.split("\\s+");
                // Every word must match. "ann smith" matches only if both "ann" and "smith" are
                // found.
                if (words.length > 1) { // Проверка, ищет ли чат несколько слов
                    for (int i = 0; i < words.length; ++i) {
                        if (!this.matchesQuery(words[i])) {
                            return false;
                        }
                    }
                    return true;
                } else { // ищет одно слово из всех возможных
                    if (this.systemName != null && this.systemName.contains(query)) {
                        return true;
                    } else if (this.getDisplayName().toLowerCase(Locale.getDefault()).contains(query)) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    // Удаление участника чата
    public void removeFinishedParticipants() {
        Iterator i = this.participants.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            if (((ChatMember) entry.getValue()).isActive()) {
                i.remove();
            }
        }
    }

    // Очистка списка участников
    public void clearParticipants() { // Очистка списка участников
        this.participants.clear();
    }

    // Возвращает true, если это чат, false - если групповой
    public boolean isSingle() { // Возвращает true, если это чат, false - если групповой
        return this.type == ChatType.TYPE_SINGLE;
    }

    // Возвращает статус чата - STATUS_AVAILABLE по умолчанию
    public ContactStatus getStatus() { // Возвращает статус чата - STATUS_AVAILABLE по умолчанию
        return this.chatStatus;
    }

    // Возврат состояния - нуждается ли чат в синхронизации
    public boolean needsSync() { // Возврат состояния - нуждается ли чат в синхронизации
        return this.needsSync;
    }

    public void resetUnreadCount() { // Сброс количества непрочитанных сообщений
        this.unreadCount = 0;
    }

    // Возврат последнего сообщения
    public Message getLastMessage() { // Возврат последнего сообщени
        return this.lastMessage;
    }

    // Возвращает статус шифрования
    public boolean isEncrypted() { // Возвращает статус шифрования
        // Null and NONE both mean unencrypted.
        return this.encryption != null && this.encryption != DhKeySize.NONE;
    }

    // Существует ли закрытый ключ для текущего разговора
    public boolean hasKey() { // Существует ли закрытый ключ для текущего разговора
        return this.encryptedKey != null;
    }

    // Определяет возможность отправки сообщений в чат
    public boolean isAvailable() { // Определяет возможность отправки сообщений в чат
        // Any non-null encryption, including NONE, requires plainKey before sending is allowed.
        return (this.encryption == null || this.plainKey != null) && this.getStatus() == ContactStatus.STATUS_AVAILABLE;
    }

    // Запись всех параметров чата в объект ContentValues
    public ContentValues toContentValues() { // Запись всех параметров чата
        ContentValues contentValues = new ContentValues();
        BaseEntity.writeValues(this, contentValues);
        contentValues.put("name", this.name);
        contentValues.put("system_name", this.systemName);
        if (this.singleCounterpartId != null) {
            contentValues.put("single_counterpart_id", this.singleCounterpartId);
        } else {
            contentValues.putNull("single_counterpart_id");
        }
        contentValues.put("avatar_hash", this.avatarHash);
        contentValues.put("type", this.type.code);
        if (this.encryptedKey != null) {
            // Stored as NO_WRAP Base64, matching the decode in fromCursor.
            contentValues.put("key", Base64.encodeToString(this.encryptedKey, Base64.NO_WRAP));
        } else {
            contentValues.putNull("key");
        }
        if (encryption != null) {
            contentValues.put("encryption", encryption.getCode());
        } else {
            contentValues.putNull("encryption");
        }
        contentValues.put("status", this.chatStatus.code);
        return contentValues;
    }

    // Метод, блокирующий чат
    public void lockChat() { // Метод, блокирующий чат
        if (isPasswordProtected()) {
            // The event is posted, so listeners run after plainKey has already been cleared.
            dispatchEvent(ChatEvent.SECURED_LOCKED);
            plainKey = null;
        }
    }

    // Метод, определяющий заблокирован ли чат без расшифровки
    public boolean isLockedWithoutKey() { // Метод, определяющий заблокирован ли чат без расшифровки
        return isPasswordProtected() && plainKey == null;
    }

    // Метод проверки наличия пароля на чате
    public boolean isPasswordProtected() { // Метод проверки наличия пароля на чате
        // An absent or empty locked param means no password.
        return hasParam("locked") && !getStringParam("locked", "").equals("");
    }

    public byte[] getPlainKey() {
        return plainKey;
    }

    @Override
    public String getDisplayName() {
        String name;
        if (this.type == ChatType.TYPE_SINGLE) {
            Contact contact = ContactsManager.getInstance().findById(this.singleCounterpartId);
            name = contact != null ? contact.getDisplayName() : "";
        } else {
            // A group with no name or an empty name shows "noname".
            name = this.name != null && this.name.length() > 0 ? this.name : "noname";
        }
        return name;
    }

    public boolean isMuted() { // Значение статуса - заглушено ли в данный момент
        return this.chatStatus == ContactStatus.STATUS_MUTE;
    }

    // Tells the notifier whether this chat is the one open on screen
    public void setInForeground(boolean inForeground) {
        NewMessageNotifier.getInstance().setForegroundChat(inForeground ? this : null);
    }
}
