/*
 * Builds a list of PhoneContact entries, sorted by display name, as an AsyncTask. doInBackground
 * queries the phone-number rows of the contacts provider, and onPostExecute hands the list to the
 * listener on the main thread. Each row is one number, so a contact with several numbers gives
 * several entries. The three patterns are public checks on a number's form.
 */
package est.taxi.android.utils.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import est.taxi.android.json.PhoneContact;
import est.taxi.android.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Pattern;

// Reads the phone numbers of the device's contacts in the background
public class ContactsLoader extends AsyncTask<Void, Void, ArrayList<PhoneContact>> {

    // a whole number: 10 to 15 digits, "+" and separators allowed
    public static final Pattern COMPLETE_PHONE_PATTERN = Pattern.compile("^\\+?\\d(?:[\\s()-]*\\d){9,14}$");
    // international form: "+" and the country code
    public static final Pattern INTERNATIONAL_PHONE_PATTERN = Pattern.compile("^\\+\\d(?:[\\s()-]*\\d){9,14}$");
    // international form with the "00" prefix
    public static final Pattern INTERNATIONAL_PHONE_ALT_PATTERN = Pattern.compile("^00\\d(?:[\\s()-]*\\d){9,14}$");

    /**
     * The context is held weakly, so the task doesn't keep it from being collected. If it already
     * was collected, doInBackground returns an empty list.
     */
    private final WeakReference<Context> contextRef;
    private final ContactsLoadListener listener;

    public ContactsLoader(Context context, ContactsLoadListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
    }

    @Override
    protected ArrayList<PhoneContact> doInBackground(Void... params) {
        ArrayList<PhoneContact> result = new ArrayList<>();
        Context context = contextRef.get();
        if (context == null) return result;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // The projection's order fixes the column indexes read below: 0 id, 1 name, 2 number,
            // 3 type, 4 primary flag.
            cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.IS_PRIMARY},
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            // Cancelling stops the loop after the current row. A cancelled AsyncTask passes its
            // result to onCancelled rather than onPostExecute, so the listener hears nothing.
            while (cursor != null && cursor.moveToNext() && !isCancelled()) {
                PhoneContact contact = new PhoneContact();
                contact.contactId = cursor.getLong(0);
                contact.name = cursor.getString(1);
                contact.phone = cursor.getString(2);
                contact.type = cursor.getInt(3);
                contact.isPrimary = cursor.getInt(4) != 0;
                // Rows without a number are skipped.
                if (contact.phone != null) result.add(contact);
            }
        } catch (Exception e) {
            Logger.logException("ContactsLoader", "contacts not read", e);
        } finally {
            // Closing in finally releases the cursor on both the normal and the failing path.
            if (cursor != null) cursor.close();
        }
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<PhoneContact> contacts) {
        // With no listener the result is dropped.
        if (listener != null) listener.onContactsLoaded(contacts);
    }
}
