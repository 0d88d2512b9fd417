/*
 * Receives ContactsLoader's list of phone contacts on the main thread.
 */
package est.taxi.android.utils.contacts;

import est.taxi.android.json.PhoneContact;

import java.util.ArrayList;

public interface ContactsLoadListener {
    void onContactsLoaded(ArrayList<PhoneContact> contacts);
}
