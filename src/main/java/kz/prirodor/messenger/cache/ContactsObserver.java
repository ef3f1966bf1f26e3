/*
 * Turns contact-database change notifications into a phone rescan in ContactsManager.
 */
package kz.prirodor.messenger.cache;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

class ContactsObserver extends ContentObserver
{
  final ContactsManager manager;

  ContactsObserver(ContactsManager manager, Handler handler)
  {
    super(handler);
    this.manager = manager;
  }

  @Override
  public void onChange(boolean selfChange)
  {
    // Notifications without a URI go to the two-argument form with null.
    onChange(selfChange, null);
  }

  @Override
  public void onChange(boolean selfChange, Uri uri)
  {
    Log.w("CONT", "onChange: " + selfChange + " : " + uri);
    // A null URI, or one whose host is the contacts provider authority, triggers the scan; other
    // hosts are ignored.
    if ((uri == null) || (uri.getHost().equals("com.android.contacts")))
      ContactsManager.getInstance().syncPhoneContacts();
  }
}
