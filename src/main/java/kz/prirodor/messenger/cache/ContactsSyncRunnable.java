/*
 * Reads the phone's phone-number rows on the contacts handler and merges each number into
 * ContactsManager. The scan is bracketed by markBeforeSync and markAfterSync, so status-2 contacts
 * whose numbers vanished become status -1, and then the result is saved. The syncing flag stays
 * raised for the whole run, so syncServerContacts waits for it.
 */
package kz.prirodor.messenger.cache;

import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import kz.prirodor.messenger.SalemApplication;
import kz.prirodor.messenger.media.UiNotifier;
import kz.prirodor.messenger.media.Preferences;
import kz.prirodor.messenger.model.Account;
import kz.prirodor.messenger.model.Contact;

final class ContactsSyncRunnable
  implements Runnable
{
  @Override
  public void run()
  {
    // Set before the query and cleared in finally, so even an exception releases the wait in
    // syncServerContacts.
    ContactsManager.getInstance().syncing = true;
    try {
      Log.w("CONT", "Starting thread action...");
      String[] projection = new String[5];
      projection[0] = "_id";
      projection[1] = "display_name";
      projection[2] = "data1";
      // The photo column name depends on the platform level; its value is not read below.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        projection[3] = "photo_uri";
      else
        projection[3] = "photo_id";
      projection[4] = "lookup";
      String selection = "";
      // Rows are limited to contacts with a phone number only from Honeycomb on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        selection = "(has_phone_number=\"1\")";
      Cursor cursor = SalemApplication.appContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, null, "display_name ASC");
      Log.w("CONT", new StringBuilder().append("Got contacts count: ").append(cursor).append(" : ").append(cursor != null ? Integer.valueOf(cursor.getCount()) : Integer.valueOf(0)).toString());
      // A null or empty result skips the marking entirely, so no contact is flagged as removed
      // when the scan found nothing.
      if ((cursor != null) && (cursor.getCount() > 0)) {
        ContactsManager.getInstance().markBeforeSync();
        String accountName = Account.getInstance().getAccountName();
        while (cursor.moveToNext()) {
          String phone = Account.normalizePhone(cursor.getString(cursor.getColumnIndex("data1")));
          // Blank numbers and the user's own number are skipped. accountName must be non-null
          // here.
          if ((phone != null) && (phone.length() != 0) && (!accountName.equals(phone))) {
            Contact contact = ContactsManager.getInstance().getOrCreateContact(phone);
            // Joins the row _id and the lookup key: row 42 with lookup key k gives "42#k".
            contact.setPhoneId(cursor.getInt(cursor.getColumnIndex("_id")) + "#" + cursor.getString(cursor.getColumnIndex("lookup")));
            contact.setPhoneName(cursor.getString(cursor.getColumnIndex("display_name")));
            // Marks the contact as seen, so markAfterSync leaves its status alone.
            contact.phoneScanMark = 1;
          }
        }
        cursor.close();
        Log.w("CONT", "Got all contacts");
        ContactsManager.getInstance().markAfterSync();
        StorageDatabase.getInstance().saveContacts();
        // Recorded only after a non-empty scan.
        Preferences.putBoolean("pref_contacts_read", true);
      }
      else
      {
        Log.w("CONT", "Contacts collection failed!");
        if (cursor != null)
          cursor.close();
      }
      Log.w("CONT", "Thread finished!");
    } finally {
      ContactsManager.getInstance().syncing = false;
      UiNotifier.notifyChanged();
    }
  }
}
