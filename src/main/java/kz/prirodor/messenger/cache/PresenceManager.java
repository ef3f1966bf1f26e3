package kz.prirodor.messenger.cache;

import kz.prirodor.messenger.media.UiNotifier;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.xml.packet.Packet;

public class PresenceManager {
    /**
     * Only packets of the presence command family are handled. online and offline set the
     * contact's online flag, which Chat.isOnline reports for the counterpart.
     */
    public static void handlePresence(Packet packet) {
        if (packet.isCommandFrom("presence")) {
            // Проверка происходит ли от контакта, который онлайн или оффлайн
            if (packet.getCommandName().equals("online")) {
                String senderId = packet.getData().getString("sender_id");
                Contact contact = ContactsManager.getInstance().findBySystemId(senderId);

                // Если контакт есть, то делает его онлайн
                if (contact != null) {
                    contact.setOnline(true);
                }
            } else if (packet.getCommandName().equals("offline")) {
                String senderId = packet.getData().getString("sender_id");
                Contact contact = ContactsManager.getInstance().findBySystemId(senderId);

                if (contact != null) {
                    contact.setOnline(false);
                }
            }
            // Runs for every presence packet, including unknown commands and unknown senders.
            UiNotifier.notifyChanged();
        }
    }

    public static void sendPresence(boolean isOnline) {
        // Sent without waiting for a reply.
        Packet packet = new Packet(isOnline ? "presence:online" : "presence:offline");
        ConnectionManager.getInstance().sendMessageNoCallback(packet);
    }
}
