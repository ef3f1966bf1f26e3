/*
 * Handles the contacts:sync reply by importing the contacts the server matched, then requesting
 * contacts:get.
 */
package kz.prirodor.messenger.cache;

import kz.prirodor.messenger.xml.SendResult;
import kz.prirodor.messenger.listeners.RequestCallback;
import kz.prirodor.messenger.xml.packet.Packet;
import kz.prirodor.messenger.xml.packet.PacketList;

class ContactsSyncCallback
  implements RequestCallback
{
  final ContactsManager manager;

  ContactsSyncCallback(ContactsManager manager)
  {
    this.manager = manager;
  }

  @Override
  public void onResult(SendResult result, Packet packet) {
    // On failure nothing is imported and no get follows, so added and removed entries keep their
    // status until the next sync.
    if ((result == SendResult.OK) && (packet.isSuccess())) {
      PacketList list = packet.getData().getList("contacts");
      if (list != null)
        this.manager.importServerContacts(list);
      this.manager.requestServerContacts();
    }
  }
}
