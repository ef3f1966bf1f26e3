/*
 * Callback for the contact lookup that MessageHandler sends when a message arrives from an unknown
 * sender. On success it records the contact and replays the held packet through
 * MessageHandler.handleIncoming.
 */
package kz.prirodor.messenger.media;

import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.cache.ContactsManager;
import kz.prirodor.messenger.cache.StorageDatabase;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.xml.packet.Packet;

final class ContactLookupListener implements RequestCallback {
    final Packet packet;
    
    ContactLookupListener(Packet packet) {
        this.packet = packet;
    }
    
    @Override
	public void onResult(SendResult result, Packet resp) {
        // On failure nothing is stored and the held packet is not replayed. The system id is set
        // before the replay because handleIncoming finds the sender by that id.
        if (result == SendResult.OK && resp.isSuccess()) {
            Contact contact = ContactsManager.getInstance().getOrCreateContact(
                resp.getData().getString("username"));
            contact.setSystemId(resp.getData().getString("id"));
            contact.setName(resp.getData().getString("name"));
            contact.setStatus(1);
            StorageDatabase.getInstance().saveContacts();
            MessageHandler.handleIncoming(packet);
        }
    }
}
