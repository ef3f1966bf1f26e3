/*
 * Handles the server's contacts:get reply. It imports the returned contacts, stores the sync
 * marker, settles contact statuses and then saves.
 */
package kz.prirodor.messenger.cache;

import java.util.Iterator;

import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.media.UiNotifier;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.xml.packet.Packet;
import kz.prirodor.messenger.xml.packet.PacketList;

class ContactsGetCallback
  implements RequestCallback
{
  final ContactsManager manager;

  ContactsGetCallback(ContactsManager manager)
  {
    this.manager = manager;
  }

  @Override
  public void onResult(SendResult result, Packet packet) {
    // A failed send or an unsuccessful reply changes nothing, so the old marker is kept and the
    // next request asks for the same range.
    if ((result == SendResult.OK) && (packet.isSuccess())) {
      PacketList contacts = packet.getData().getList("contacts");
      if (contacts != null)
        this.manager.importServerContacts(contacts);
      Integer last = packet.getData().getInteger("last");
      // A missing "last" stores 0, which makes the next request leave out the marker.
      Preferences.putInt("contacts_sync_last", last == null ? 0 : last.intValue());
      synchronized (this.manager.contacts) {
        Iterator iterator = this.manager.contacts.iterator();
        while (iterator.hasNext()) {
          Contact contact = (Contact)iterator.next();
          // Status -1 contacts are marked deleted. Status 0 contacts that the server did not
          // return move to 2, the status markBeforeSync checks on the next phone scan.
          if (contact.getStatus() == -1) {
            contact.markDeleted();
          } else if (contact.getStatus() == 0) {
            contact.setStatus(2);
          }
        }
      }
      StorageDatabase.getInstance().saveContacts();
      UiNotifier.notifyChanged();
    }
  }
}
