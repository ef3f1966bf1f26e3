/*
 * Singleton store of Contact objects merged from the phone book and the server. Phone scans run as
 * ContactsSyncRunnable whenever ContactsObserver reports a change. The server is reached through
 * ConnectionManager. Contacts are keyed by system name and carry a status the sync steps move: 0
 * when newly created, 1 when returned by the server, 2 when a get completes while still 0, and -1
 * when a status-2 contact is missing from a phone scan. syncServerContacts waits out any scan,
 * sends added and removed numbers with contacts:sync, then requests contacts:get; the callbacks
 * import the results.
 */
package kz.prirodor.messenger.cache;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kz.prirodor.messenger.SalemApplication;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.media.UiHandler;
import kz.prirodor.messenger.model.Contact;
import kz.prirodor.messenger.xml.packet.Packet;
import kz.prirodor.messenger.xml.packet.PacketList;
import kz.prirodor.messenger.xml.packet.PacketMap;

public class ContactsManager 
{
	/**
	 * Copy-on-write, so iteration never fails on a concurrent change. The synchronized blocks
	 * additionally keep the find-then-add in getOrCreateContact atomic.
	 */
	final List contacts = new CopyOnWriteArrayList();
	/**
	 * Set by ContactsSyncRunnable for the length of a phone scan. It is volatile because
	 * syncServerContacts polls it from another thread.
	 */
	volatile boolean syncing;
	private ContentObserver observer;
	private static Runnable syncRunnable;
	private static volatile ContactsManager instance;
	
	static
	{
		ContactsManager.instance = null;
		// A single shared runnable, so syncPhoneContacts can remove a pending scan before posting
		// a new one.
		ContactsManager.syncRunnable = new ContactsSyncRunnable();
	}
	
	private ContactsManager() 
	{
		this.syncing = false;
		// No handler is given, so onChange runs on the thread that delivers the notification.
		this.observer = new ContactsObserver(this, null);
		// Descendants is true, so a change under any contact URI also triggers a rescan.
		SalemApplication.appContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this.observer);
	}

    /**
     * Same double-checked pattern as ConnectionManager; the lock object is
     * ConnectionManager.class, shared with that class's getInstance.
     */
    public static ContactsManager getInstance(){
        ContactsManager result = instance;
        if(result == null) {
            synchronized (ConnectionManager.class) {
                result = instance;
                if (result == null) {
                    result = new ContactsManager();
                    instance = result;
                }
            }
        }
        return result;
    }

	/**
	 * Entries are matched on username, so a server contact with the same number as a phone contact
	 * updates it rather than duplicating it. Every imported entry ends at status 1.
	 */
	void importServerContacts(final PacketList list) {
		for (int i = 0; i < list.size(); ++i) {
			final PacketMap map = (PacketMap)list.get(i);
			final Contact contact = getOrCreateContact(map.getString("username"));
			contact.setStatus(1);
			contact.setName(map.getString("displayname"));
			contact.setSystemId(map.getString("id"));
			contact.setLastStatus(map.getString("status"));
		}
	}
	
	// Server contacts not seen again in the phone book get status -1 in markAfterSync.
	final void markBeforeSync() {
        Log.w("CONT", "markBeforeSync");
		synchronized (this.contacts) {
			for (Contact contact : ((List<Contact>)this.contacts)) {
                if (contact.getStatus() == 2) {
                    // phoneScanMark is -1 here, and set to 1 when the phone scan
                    // finds the number.
                    contact.phoneScanMark = -1;
                }
			}
		}
	}
	
	/**
	 * Contacts still at mark -1 become status -1, which the next syncServerContacts sends in
	 * remlist.
	 */
	final void markAfterSync() {
		Log.w("CONT", "markAfterSync");
		synchronized (this.contacts) {
			for (Contact contact : ((List<Contact>)this.contacts)) {
				if (contact.phoneScanMark == -1) {
					contact.setStatus(-1);
				}
			}
		}
	}
	
	final void requestServerContacts() {
		final Packet request = new Packet("contacts:get");
		// Marker from the last successful get. 0 means there is none, and then the key is left out
		// of the request.
		final int lastSync = Preferences.getInt("contacts_sync_last", 0);
		if (lastSync != 0) {
			request.getData().put("last", Integer.valueOf(lastSync));
		}
		ConnectionManager.getInstance().sendMessage(request, new ContactsGetCallback(this));
	}
	
	/**
	 * Linear search by system name using TextUtils.equals, so a null name matches a null name. A
	 * new contact starts at status 0, which puts it in the next addlist.
	 */
	public Contact getOrCreateContact(final String systemName) {
		synchronized (this.contacts) {
			for (Contact contact : ((List<Contact>)this.contacts)) {
                // Diagnostic pass only: it logs contacts that have no system name and changes
                // nothing.
                if (contact.getSystemName() == null) {
                    Log.e("E!", contact.toString());
                }
			}
			for (Contact contact : ((List<Contact>)this.contacts)) {
				if (TextUtils.equals(contact.getSystemName(), systemName)) {
					return contact;
				}
			}
			final Contact contact = new Contact(systemName);
			contact.setStatus(0);
			this.contacts.add(contact);
			return contact;
		}
	}
	
	public void addContact(final Contact contact) {
		synchronized (this.contacts) {
			this.contacts.add(contact);
		}
	}
	
	public Contact findById(final String id) {
		synchronized (this.contacts) {
			for (Contact contact : ((List<Contact>)this.contacts)) {
				// Returns the first match or null. getId() must be non-null for every contact, or
				// this throws a NullPointerException.
				if (contact.getId().equals(id)) {
					return contact;
				}
			}
			return null;
		}
	}
	
	public void clearContacts() {
		synchronized(this.contacts) {
			this.contacts.clear();
		}
	}
	
	public List getContacts() {
		synchronized (this.contacts) {
			// Returns the live list, not a copy. The lock is released on return, so callers
			// iterate without it and rely on copy-on-write.
			return this.contacts;
		}
	}
	
	public Contact findBySystemId(final String systemId) {
		synchronized (this.contacts) {
			for (Contact contact : ((List<Contact>)this.contacts)) {
				// Contacts without a system id are skipped, so a null argument never matches.
				if (contact.getSystemId() != null && contact.getSystemId().equals(systemId)) {
					return contact;
				}
			}
		}
		return null;
	}
	
	/**
	 * Before Android 6 the check passes outright; from 6 on, nothing is scanned without
	 * READ_CONTACTS. Removing before posting collapses bursts of notifications into one pending
	 * scan.
	 */
	public synchronized void syncPhoneContacts() {
        Log.w("CONT", "syncPhoneContacts");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                SalemApplication.appContext.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)) {
            UiHandler.contactsHandler.removeCallbacks(syncRunnable);
            UiHandler.contactsHandler.post(syncRunnable);
        }
	}
	
	public void syncServerContacts() {
		try {
            Log.w("CONT", "syncServerContacts");
			// Waits in 500 ms steps until a running phone scan ends, so the lists built below
			// reflect a finished scan. An interrupt ends the wait early and the sync goes on.
			while (this.syncing) {
				Thread.sleep(500L);
			}
		}
		catch (InterruptedException e) {}
        Log.w("CONT", "syncServerContacts goes on");
		final PacketList addList = new PacketList();
		final PacketList removeList = new PacketList();
		synchronized (this.contacts) {
			for (Contact contact : ((List<Contact>)this.contacts)) {
				// Status 0 contacts go to addlist and status -1 contacts go to remlist, both as
				// formatted phones. Statuses 1 and 2 are not sent.
				if (contact.getStatus() == 0) {
					final PacketMap map = new PacketMap();
					map.put("hash", contact.getFormattedPhone());
					addList.add(map);
				}
				else {
					if (contact.getStatus() != -1) {
						continue;
					}
					removeList.add(contact.getFormattedPhone());
				}
			}
		}
		// With nothing to add or remove, the sync is skipped and only a get is sent. Otherwise
		// ContactsSyncCallback sends the get once the sync succeeds.
		if (addList.size() <= 0 && removeList.size() <= 0) {
			this.requestServerContacts();
		}
		else {
			Packet request = new Packet("contacts:sync");
			if (addList.size() > 0) {
				request.getData().put("addlist", addList);
			}
			if (removeList.size() > 0) {
				request.getData().put("remlist", removeList);
			}
			ConnectionManager.getInstance().sendMessage(request, new ContactsSyncCallback(this));
		}
	}
}
