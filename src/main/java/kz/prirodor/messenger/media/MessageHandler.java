/*
 * Central static entry point for chat messaging. It turns incoming server packets into stored
 * messages and status changes, and it builds and sends outgoing text, media and status packets.
 * Outgoing media flows from startMediaSend through MediaSendThread to checkMediaUpload, which
 * either resumes sending directly or first gets a file id via MediaCheckListener. resumeSending
 * then starts an upload or queues the packet, and MessageSentListener records the server's reply.
 * In encrypted chats the type and media fields travel inside one encrypted JSON payload, which
 * decryptAndSave unpacks on receipt.
 */
package kz.prirodor.messenger.media;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.crypto.CipherOutputStream;

import kz.prirodor.messenger.cache.ChatManager;
import kz.prirodor.messenger.cache.ConnectionManager;
import kz.prirodor.messenger.cache.ContactsManager;
import kz.prirodor.messenger.cache.NewMessageNotifier;
import kz.prirodor.messenger.cache.StorageDatabase;
import kz.prirodor.messenger.model.Chat;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.model.Message;
import kz.prirodor.messenger.model.MessageEvent;
import kz.prirodor.messenger.model.MessageStatus;
import kz.prirodor.messenger.model.MessageType;
import kz.prirodor.messenger.model.UserState;
import kz.prirodor.messenger.services.FileDownloadThread;
import kz.prirodor.messenger.services.FileUploadThread;
import kz.prirodor.messenger.xml.packet.Packet;
import kz.prirodor.messenger.xml.packet.PacketList;
import kz.prirodor.messenger.xml.packet.PacketMap;

import org.json.JSONObject;

public class MessageHandler {
    /**
     * Media fields copied between message properties and packet or JSON keys. On the wire each key
     * is prefixed with media_, so latitude travels as media_latitude. A field added here is
     * carried by parseMessage, sendMessage and decryptAndSave.
     */
    private static String[] mediaKeys = new String[] {"latitude", "longitude", "zoom", "size", "file_id", "ct", "filename", "width", "height", "preview"};
         
    /**
     * Resends stored pending messages. A null room resends those of every chat; otherwise only
     * messages whose chat id equals room are resent. Messages whose chat cannot be resolved are
     * skipped.
     */
    public static void refreshRoomMessages(String room) {   
    	for (Message msg : (List<Message>) StorageDatabase.getInstance().getPendingMessages()) {
            if (room == null || msg.getChatId().equals(room)) {
            	Chat chatRoom = ChatManager.getInstance().requireChat(msg.getChatId());
            	
            	if (chatRoom != null) {
            		// Attaches the live chat object, which sendMessage reads for recipient, room
            		// id and encryption.
            		msg.setChat(chatRoom);
            		sendMessage(msg);
            	}
            }
        }
    }

    /**
     * Handles only packets from the message command group. The message and status commands are
     * processed. Every such packet, including unrecognised commands, gets a reply and a UI
     * refresh, except the unknown-sender path, which returns before replying.
     */
    public static void handleIncoming(Packet packet) {
        if (packet.isCommandFrom("message")) {
            if (packet.getCommandName().equals("message")) {
                Chat chat = null;
                String senderId = packet.getData().getString("sender_id");
                Contact sender = ContactsManager.getInstance().findBySystemId(senderId);
                
                if (sender == null) {
                    // Unknown sender: fetch the contact first, then handle the packet again
                    Packet contactDataPacket = new Packet("contact:get");
                    contactDataPacket.getData().putString("id", senderId);
                    ConnectionManager.getInstance().sendMessage(contactDataPacket, new ContactLookupListener(packet));
                    return;
                }
                
                String roomId = packet.getData().getString("room_id");
                
                // Without a room id, the message belongs to the one-to-one chat keyed by the
                // sender's contact id. If a room id matches no known chat, the message is dropped,
                // but the packet is still acknowledged.
                if (roomId == null) {
                	chat = ChatManager.getInstance().getOrCreateSingleChat(sender.getId());
                } else {
                	chat = ChatManager.getInstance().findChatByRoomId(roomId);
                }
    
                if (chat != null) {
                    Message message = parseMessage(packet);
                    
                    // Duplicate check: a system id that is already loaded is ignored, so a resent
                    // packet is acknowledged without being stored or announced twice.
                    if (ChatManager.getInstance().loadMessage(message.getSystemId()) == null) {
                        // appendMessage runs before decryptAndSave, which reads message.getChat() and
                        // may raise this status to RECEIVED.
                        message.setStatus(MessageStatus.RECEIVED_NOT_DOWNLOADED);
            			chat.appendMessage(message);
                        
                        decryptAndSave(message);
                        // The message counts as read when the chat reports needsSync. Read
                        // messages only play a sound and are acknowledged as displayed; unread
                        // ones raise a notification and are acknowledged as delivered.
                        message.setRead(chat.needsSync());
                        
                        if (!message.isRead()) {
                            NewMessageNotifier.getInstance().onNewMessage(message);
                        } else {
                            NewMessageNotifier.getInstance().playPrimarySound(message);
                        }
                        
                        sendStatus(message, chat, message.isRead() ? "displayed" : "delivered");
                        // Stored only after the status and read flag are final, so the row
                        // includes both.
                        StorageDatabase.getInstance().insertMessage(message);
                    }
                }
            } else if (packet.getCommandName().equals("status")) {
                MessageStatus status = null;
                String statusCode = packet.getData().getString("status");
                String senderId = packet.getData().getString("sender_id");
                String roomId = packet.getData().getString("room_id");
                Chat room = null;
                
                // Only displayed and delivered map to a status. Any other or missing code leaves
                // status null, so no ids are updated, though the packet is still acknowledged.
                if (statusCode != null && statusCode.equals("displayed")) {
                    status = MessageStatus.SEND_DISPLAYED;
                } else if (statusCode != null && statusCode.equals("delivered")) {
                    status = MessageStatus.SEND_RECEIVED;
                }
                
                // A room id takes precedence over the sender id. With neither, or with an unknown
                // sender, no chat is found.
                if (roomId != null) {
                    room = ChatManager.getInstance().findChatByRoomId(roomId);
                } else if (senderId != null) {
                    Contact from = ContactsManager.getInstance().findBySystemId(senderId);
                    
                    if (from != null) {
                    	room = ChatManager.getInstance().getOrCreateSingleChat(from.getId());
                    }
                }
                
                if (room != null && status != null) {
                    // Each server id in the messages list is set to the mapped status within this
                    // chat; for example, ["a1","a2"] updates both messages.
                    PacketList ids = packet.getData().getList("messages");
                    
                    for (int i = 0; i < ids.size(); i++) {
                    	ChatManager.getInstance().updateMessageStatus(
                    			room.getId(), ids.getString(i), status);
                    }
                }
            }
            
            // createReply acknowledges the packet to the server, and the reply is sent without
            // waiting for a response.
            ConnectionManager.getInstance().sendMessageNoCallback(packet.createReply());
            UiNotifier.notifyChanged();
        }
    }

    /**
     * Clears the chat's notifications, marks its messages read, and sends one displayed status
     * listing every id that readMessages returned. Nothing is sent when that list is empty.
     */
    public static void sendDisplayedStatus(Chat room) {
        NewMessageNotifier.getInstance().clearChat(room);
        List<String> readMessageIds = ChatManager.getInstance().readMessages(room);

        if (readMessageIds.size() > 0) {
            sendStatusUpdate(readMessageIds.toArray(new String[0]), room, "displayed");
        }
    }

    /**
     * Single-message form of sendStatusUpdate, keyed by the message's server id.
     */
    public static void sendStatus(Message msg, Chat room, String status) {
        sendStatusUpdate(new String[]{msg.getSystemId()}, room, status);
    }

    /**
     * Returns at once; the message is created and stored on the MediaSendThread.
     */
    public static void startMediaSend(MessageType type, Chat room, Uri mediaUri) {
        MediaSendThread sendThread = new MediaSendThread(room, type, mediaUri);
        
        sendThread.start();
    }

    /**
     * The message is inserted and shown before sending. Its SEND_PENDING status is replaced by
     * SENT only when MessageSentListener sees a successful reply.
     */
    public static void sendTextMessage(Chat room, String text) {
        Message msg = room.createMessage();
        
        msg.setType(MessageType.TEXT);
        msg.setStatus(MessageStatus.SEND_PENDING);
        msg.setBody(text);
        
        StorageDatabase.getInstance().insertMessage(msg);
        UiNotifier.notifyChanged();
        sendMessage(msg);
    }

    /**
     * Sends the user's activity state, as its integer code, to the chat's server room with no
     * callback.
     */
    public static void sendActivityState(Chat room, UserState state) {
        Packet req = new Packet("room:activity_state");
        req.getData().putString("room_id", room.getSystemId());
        req.getData().putInteger("state", state.getCode());
        ConnectionManager.getInstance().sendMessageNoCallback(req);
    }

    public static void startMediaCheck(Message msg) {
        MediaCheckThread mediaCheckThread = new MediaCheckThread(msg);
        
        mediaCheckThread.start();
    }

    /**
     * Unencrypted one-to-one chats address the counterpart's user id. Encrypted or group chats
     * address the server room, and nothing is sent while the chat has no server room id.
     */
    public static void sendStatusUpdate(String[] ids, Chat room, String statusCode) {
        Packet packet = new Packet("message:status");
        
        if (room.isSingle() && !room.isEncrypted()) {
            packet.getData().putString("recipient_id", room.getSingleCounterpart().getSystemId());
        } else {
            if (room.getSystemId() == null) {
                return;
            }
            
            packet.getData().putString("room_id", room.getSystemId());
        }
        
        packet.getData().putString("status", statusCode);
        // Each id becomes one entry of the messages list, the same shape handleIncoming reads from
        // status packets.
        PacketList idList = new PacketList();
    
        for (String id : ids) {
            idList.addString(id);
        }
        
        packet.getData().putList("messages", idList);
        ConnectionManager.getInstance().sendMessageNoCallback(packet);
    }

    /**
     * Builds a Message from a message packet, with no chat attached. Text goes into the
     * encrypted-body field as received. Other plain types copy each media_ field that is present
     * into the matching property. Encrypted messages keep the encrypted blob for decryptAndSave.
     */
    private static Message parseMessage(Packet msgPacket) {
        Message msg = new Message();
        PacketMap data = msgPacket.getData();
        
        msg.setSystemId(data.getString("id"));
        msg.setSenderId(data.getString("sender_id"));
        // The sent time is in seconds; when it is missing, the current time in seconds is used.
        msg.setTimeSent(data.getLong("sent", System.currentTimeMillis()/1000));
        // A missing type falls back to code 0, whatever MessageType.fromCode maps that code to.
        msg.setType(MessageType.fromCode(data.getInteger("type", 0)));
        
        if (msg.getType() != MessageType.UNKNOWN_ENCRYPTED) {
            if (msg.getType() == MessageType.TEXT) {
                msg.setEncryptedBody(data.getString("body", ""));
            } else {
                for (String key: mediaKeys) {
                    if (data.containsKey("media_" + key)) {
                        msg.setProperty(key, data.getString("media_" + key));
                    }
                }
            }
        } else {
            msg.setEncryptedBody(data.getString("encrypted", ""));
        }
        
        // The message is cached by its local id as soon as it is parsed, before handleIncoming's
        // duplicate check by system id.
        ChatManager.getInstance().cacheMessage(msg.getId(), msg);
        return msg;
    }

    /**
     * Builds and sends the message packet, and MessageSentListener handles the server's reply.
     * Encrypted messages go out with type UNKNOWN_ENCRYPTED and an encrypted field holding JSON of
     * the body or media fields plus the real type. Plain messages carry the same values as packet
     * fields.
     */
    public static void sendMessage(Message msg) {
        Packet packet = new Packet("message:message");
        packet.getData().putString("id", msg.getId());
        packet.getData().putLong("sent", msg.getTimeSent());
        
        if (msg.isEncrypted()) {
            packet.getData().putInteger("type", MessageType.UNKNOWN_ENCRYPTED.getCode());
        } else {
            packet.getData().putInteger("type", msg.getType().getCode());
        }
        
        // Encrypted one-to-one chats are addressed by room id, like groups; unencrypted ones are
        // addressed by the counterpart's user id.
        if (msg.getChat().isSingle()) {
            if (!msg.getChat().isEncrypted()) {
                packet.getData().putString("recipient_id", msg.getChat().getSingleCounterpart().getSystemId());
            } else {
                packet.getData().putString("room_id", msg.getChat().getSystemId());
            }
        } else {
            // A group chat with no server room id cannot be addressed, so nothing is sent and the
            // message keeps its current status.
            if (msg.getChat().getSystemId() == null) {
                return;
            }
            
            packet.getData().putString("room_id", msg.getChat().getSystemId());
        }
        
        // Collects the content to encrypt; unencrypted messages leave it empty.
        JSONObject data = new JSONObject();
        
        try {
            if (msg.getType() == MessageType.TEXT) {
                if (msg.isEncrypted()) {
                    data.put("body", msg.getPreviewText());
                } else {
                    packet.getData().putString("body", msg.getPreviewText());
                }
            } else {
                // Only properties the message has are sent. For example, a geo message yields
                // media_latitude, media_longitude and media_zoom, plus any preview.
                for (String key: mediaKeys) {
                    if (msg.hasProperty(key)) {
                        if (msg.isEncrypted()) {
                            data.put("media_" + key, msg.getStringProperty(key, null));
                        } else {
                            packet.getData().putString("media_" + key, msg.getStringProperty(key, null));
                        }
                    }
                }
            }
            
            // Encrypted chats carry the real type and content inside the encrypted payload
            if (msg.isEncrypted()) {
                data.put("type", msg.getType().getCode());
                packet.getData().putString("encrypted", Crypto.encryptString(msg.getChat(), data.toString()));
            }
            
            // The send is inside the try block, so an exception while building or encrypting the
            // payload means no packet goes out.
            ConnectionManager.getInstance().sendMessage(packet, new MessageSentListener(msg));
        } catch (Exception e) {}
    }

    /**
     * Starts an upload only for a message that has an attachment and whose getThread returns null.
     */
    public static void startUpload(Message msg) {
        if (msg.hasAttachment() && msg.getThread() == null) {
            new FileUploadThread(msg).start();
        }
    }

    public static void startDownload(Message msg) {
        if (msg.hasAttachment()) {
            new FileDownloadThread(msg).start();
        }
    }

    /**
     * Completes an incoming message after parsing. It decrypts UNKNOWN_ENCRYPTED payloads into the
     * real type and media properties, marks messages without an attachment as RECEIVED, copies
     * file_id into a param for attachments, and writes any inline preview to disk. It reads
     * msg.getChat(), so the message must already belong to a chat.
     */
    public static void decryptAndSave(Message msg) {
        if (msg.getType() == MessageType.UNKNOWN_ENCRYPTED) {
        	// A chat locked without its key leaves the message encrypted. The caller's status
        	// stays, and no preview is written.
        	if (msg.getChat().isLockedWithoutKey()) {
        		return;
        	}
        	
        	try {
        		String decryptedString = Crypto.decryptString(msg.getChat(), msg.getBody());
                // The decrypted text is the JSON that sendMessage builds: a type code plus either
                // a body or media_ fields.
                JSONObject decrypted = new JSONObject(decryptedString);
                msg.setType(MessageType.fromCode(decrypted.getInt("type")));
                
                if (msg.getType() != MessageType.TEXT) {
                    for (String key: mediaKeys) {
                        if (decrypted.has("media_" + key)) {
                            msg.setProperty(key, decrypted.getString("media_" + key));
                        }
                    }
                }
                
                msg.notifyListeners(MessageEvent.ENCRYPTION_STATE);
            } catch (Exception e) {
                Log.e("CRYPTO", "Unable to decrypt encrypted message!!!");
                return;
            }
        }
        
        // Attachment messages keep the caller's status, for example RECEIVED_NOT_DOWNLOADED, and
        // get the file_id property copied into a param, defaulting to "0".
        if (msg.getType() != MessageType.UNKNOWN_ENCRYPTED) {
            if (!msg.hasAttachment()) {
                msg.setStatus(MessageStatus.RECEIVED);
            } else {
                msg.setParam("file_id", msg.getStringProperty("file_id", "0"));
            }
        }

        if (msg.getType() != MessageType.TEXT) {
        	if (msg.hasProperty("preview")) {
                // Write the inline Base64 preview to the preview file
                try {
                    File previewFile = MediaFiles.getPreviewFile(msg);
                    // Parent directories are created first so that FileOutputStream can open the
                    // file.
                    previewFile.getParentFile().mkdirs();
                    previewFile.createNewFile();
                    
                    OutputStream previewStream = new FileOutputStream(previewFile);

                    // In encrypted chats the decoded preview bytes pass through the chat's cipher,
                    // so the file on disk is encrypted.
                    if (msg.isEncrypted()) {
                        previewStream = new CipherOutputStream(previewStream, Crypto.getEncryptCipher(msg.getChat()));
                    }
                    
                    previewStream.write(Base64.decode(msg.getStringProperty("preview", ""), Base64.DEFAULT));
                    previewStream.flush();
                    previewStream.close();               
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } 
        }
    }
    
    /**
     * Decides how an outgoing message proceeds. A message with no attachment, or whose attachment
     * already has a file_id param, resumes sending at once. Otherwise a media_check request
     * carrying the file's mime type and size goes out first, and MediaCheckListener resumes
     * sending once a file id arrives.
     */
    static void checkMediaUpload(final Message msg) {
        File mediaFile = MediaFiles.getMediaFile(msg);
        
        if (!msg.hasAttachment() || msg.getStringParam("file_id", null) != null) {
            resumeSending(msg);
        } else {
            // Attachment without a file id yet: ask the server for one first
            Packet packet = new Packet("message:media_check");
            packet.getData().putString("content_type", FileNames.getMimeType(mediaFile.getName()));
            // The size is the file length narrowed to int; for example, a 1 MiB file gives
            // 1048576.
            packet.getData().putInteger("size", (int) mediaFile.length());
            ConnectionManager.getInstance().sendMessage(packet, new MediaCheckListener(msg));
        }
    }

    /**
     * An UNSENT message with an attachment copies its file_id param into the file_id property and
     * starts an upload. A SEND_PENDING message, with or without an attachment, is queued for
     * sending. Any other status does nothing.
     */
    static void resumeSending(Message msg) {
        if (msg.hasAttachment() && msg.getStatus() == MessageStatus.UNSENT) {
            msg.setProperty("file_id", msg.getStringParam("file_id", "0"));
            startUpload(msg);
        } else if (msg.getStatus() == MessageStatus.SEND_PENDING) {
            queueForSend(msg);
        }
    }

    /**
     * Stamps the send time in seconds and persists SEND_PENDING before sending, so the stored row
     * reflects the attempt even if no reply arrives.
     */
    private static void queueForSend(Message msg) {
        msg.setTimeSent(System.currentTimeMillis()/1000);
        msg.setStatus(MessageStatus.SEND_PENDING);
        StorageDatabase.getInstance().updateMessage(msg);
        sendMessage(msg);
        UiNotifier.notifyChanged();
    }

    /**
     * Queues the message only when sendImmediately is true; otherwise nothing happens.
     */
    public static void sendIfRequested(Message msg, boolean sendImmediately) {
        if (sendImmediately) {
            queueForSend(msg);
        }
    }
}
