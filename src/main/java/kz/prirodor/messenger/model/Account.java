/*
 * Keeps the signed-in account's id, account name and display name in memory, mirrored in a private
 * SharedPreferences file that the constructor reads once. getInstance hands out one shared object,
 * built lazily on first call. Each setter writes to preferences only when the new value differs
 * from the cached field, then updates the field. The password has no field and is read from
 * preferences on every call. logout clears the fields and removes all four keys together. The two
 * static helpers clean up and format phone numbers.
 */
package kz.prirodor.messenger.model;

import android.content.Context;
import android.content.SharedPreferences;

import kz.prirodor.messenger.SalemApplication;

public class Account {
    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully built
     * object.
     */
    private static volatile Account instance = null;

    private final String prefsName = "salem_account";
    private final String idKey = "account_id";
    private final String nameKey = "account_name";
    private final String passwordKey = "account_password";
    private final String displayNameKey = "account_display_name";

    private String accountId;
    private String accountName;
    private String displayName;

    /**
     * Reads through SalemApplication.appContext, so that context must be set before the first
     * getInstance call; a missing key leaves its field null.
     */
    public Account() {
        SharedPreferences prefs = SalemApplication.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        accountId = prefs.getString(idKey, null);
        accountName = prefs.getString(nameKey, null);
        displayName = prefs.getString(displayNameKey, null);
    }

    public static Account getInstance(){
        if(instance == null){
            synchronized (Account.class){
                // The second check under the lock stops two threads that both saw null from each
                // building an instance.
                if(instance == null)
                    instance = new Account();
            }
        }
        return instance;
    }

    /**
     * Strips every non-digit, then accepts only 11 to 13 digits and returns null otherwise. For
     * example "8 (701) 123-45-67" becomes "87011234567", then "77011234567", while a 10-digit
     * number gives null. A null argument throws NullPointerException.
     */
    public static String normalizePhone(String phone) {
        phone = phone.replaceAll("[^0-9]", "");

        if (phone.length() > 10 && phone.length() <= 13) {
            // An 11-digit number with a leading 8 gets the country code 7 instead
            if (phone.length() == 11 && phone.charAt(0) == '8') {
                phone = "7" + phone.substring(1);
            }
        } else {
            phone = null;
        }
        return phone;
    }

    /**
     * Splits the last ten characters 3-3-4 and uses whatever is left in front as the country code.
     * For example "77011234567" gives "+7 701 123 4567". Fewer than ten characters throws
     * StringIndexOutOfBoundsException.
     */
    public static String formatPhone(String phone) {
        int len = phone.length();
        return "+" + phone.substring(0, len - 10) + " " + phone.substring(len - 10, len - 7) + " " + phone.substring(len - 7, len - 4) + " " + phone.substring(len - 4);
    }

    public void setDisplayName(String displayName){
        if(this.displayName == null || !this.displayName.equals(displayName)){
            SalemApplication.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .edit().putString(displayNameKey, displayName).apply();
            this.displayName = displayName;
        }
    }

    public String getAccountName() {
        return accountName;
    }

    public String getDisplayName() {
        // Callers get "" rather than null while no display name is stored.
        return displayName != null ? displayName : "";
    }

    public void setAccountId(String accountId){

        if(this.accountId == null || !this.accountId.equals(accountId)){
            SalemApplication.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .edit().putString(idKey, accountId).apply();

            this.accountId = accountId;
        }
    }
    /**
     * Written straight to preferences with no cached copy; getPassword reads it back each time.
     */
    public void setPassword(String password) {
        SalemApplication.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putString(passwordKey, password).apply();
    }

    public boolean isLoggedIn(){
        // Logged-in depends on the id alone; the name and password are not checked.
        return accountId != null;
    }

    public String getAccountId(){
        return accountId;
    }

    public void logout(){
        // Uses one editor, so all four removals go out in a single apply. The fields are cleared
        // first, so getters report logged-out at once even though apply writes to disk
        // asynchronously.
        SharedPreferences.Editor editor = SalemApplication.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        accountId = null;
        accountName = null;
        displayName = null;
        editor.remove(idKey);
        editor.remove(nameKey);
        editor.remove(displayNameKey);
        editor.remove(passwordKey);

        editor.apply();
    }

    public void setAccountName(String name){
        if(this.accountName == null || !this.accountName.equals(name)){
            SalemApplication.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .edit().putString(nameKey, name).apply();

            this.accountName = name;
        }
    }

    public String getPassword(){
        return SalemApplication.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getString(passwordKey, null);
    }
}
