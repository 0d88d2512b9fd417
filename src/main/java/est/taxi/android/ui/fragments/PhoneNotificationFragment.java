/*
 * Lets the user choose or type a phone number, which is stored as the order comment. Contacts load
 * in the background into a shared list that a ContactAdapter shows. The search text filters that
 * list and shows the apply button when it matches the complete-phone pattern. Both a contact tap
 * and apply go through submitPhone, which stores the number only if it matches one of the
 * international patterns and shows an error otherwise. Dismiss clears the comment, and pausing
 * cancels the loader.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import est.taxi.android.R;
import est.taxi.android.json.PhoneContact;
import est.taxi.android.ui.components.ContactAdapter;
import est.taxi.android.utils.MessageUtils;
import est.taxi.android.utils.contacts.ContactsLoadListener;
import est.taxi.android.utils.contacts.ContactsLoader;

import java.util.ArrayList;

public class PhoneNotificationFragment extends BaseActionBarFragment {

    // ----------------------------
    // In proc.
    private ArrayList<PhoneContact> contacts = new ArrayList<>();

    // ----------------------------
    // Components
    private EditText searchText;
    private ImageView clearButton;

    private ListView phoneList;

    private Button dismissButton;
    private ImageButton applyButton;
    private ContactAdapter contactsAdapter;
    private ContactsLoader contactsLoader;

    // ----------------------------
    // Listeners
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == clearButton) {
                searchText.setText("");
            } else if (v == dismissButton) {
                // Dismiss empties the stored comment before going back. The button is only visible
                // when a comment already existed.
                getTakeOrder().setComment("");
                onBackPressed();
            } else if (v == applyButton) {
                submitPhone(searchText.getText().toString().trim());
            }
        }
    };

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (contactsAdapter != null) {
                // Filters the contacts on the trimmed text. The null check covers text changes
                // before setupContacts has created the adapter.
                contactsAdapter.getFilter().filter(s.toString().trim());
            }

            // Apply is shown only when the trimmed text matches the complete-phone pattern.
            // Submitting still requires one of the international patterns.
            if (ContactsLoader.COMPLETE_PHONE_PATTERN.matcher(s.toString().trim()).matches()) {
                applyButton.setVisibility(View.VISIBLE);
            } else {
                applyButton.setVisibility(View.GONE);
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent == phoneList) {
                // A tapped contact's phone is validated by submitPhone like typed input, so a
                // contact with a non-international number only triggers the error message.
                submitPhone(contactsAdapter.getContact(position).getPhone());
            }
        }
    };

    private ContactsLoadListener contactsCallback = new ContactsLoadListener() {
        @Override
        public void onContactsLoaded(ArrayList<PhoneContact> sourceArr) {
            // Appends to the list the adapter already holds, so notifying the adapter is enough to
            // show the new rows.
            contacts.addAll(sourceArr);

            contactsAdapter.notifyDataSetChanged();
            hideLoader();
        }
    };

    // ----------------------------
    // Factory


    public static PhoneNotificationFragment newInstance() {
        return new PhoneNotificationFragment();
    }

    // ----------------------------
    // Fragment Code

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.inflateWithMenu(inflater, container, R.layout.fr_notification_phone);

        searchText = (EditText) rootView.findViewById(R.id.fr_notification_phones_search_text);
        clearButton = (ImageView) rootView.findViewById(R.id.fr_notification_phones_clear);
        clearButton.setOnClickListener(clickListener);

        phoneList = (ListView) rootView.findViewById(R.id.fr_notification_phones_list);
        phoneList.setOnItemClickListener(itemClickListener);

        dismissButton = (Button) rootView.findViewById(R.id.fr_notification_phones_dismiss_number);
        dismissButton.setOnClickListener(clickListener);

        applyButton = (ImageButton) rootView.findViewById(R.id.fr_notification_phones_apply);
        applyButton.setOnClickListener(clickListener);

        // Creates the adapter before starting the loader, because contactsCallback calls
        // contactsAdapter.notifyDataSetChanged.
        setupContacts();

        // An existing comment prefills the search field. Apply visibility is set by hand here
        // because the watcher is not attached yet.
        String userPhone = getTakeOrder().getComment();

        if (userPhone == null || userPhone.trim().length() <= 0) {
            dismissButton.setVisibility(View.GONE);
        } else {
            searchText.setText(userPhone.trim());
            if (ContactsLoader.COMPLETE_PHONE_PATTERN.matcher(searchText.getText().toString().trim()).matches()) {
                applyButton.setVisibility(View.VISIBLE);
            } else {
                applyButton.setVisibility(View.GONE);
            }

            dismissButton.setVisibility(View.VISIBLE);
        }

        // Attached after the prefill, so the initial setText neither filters the list nor toggles
        // apply a second time.
        searchText.addTextChangedListener(searchWatcher);

        return rootView;
    }

    private void setupContacts() {
        contactsAdapter = new ContactAdapter(getAct(), contacts);
        phoneList.setAdapter(contactsAdapter);

        contactsLoader = new ContactsLoader(getAct(), contactsCallback);
        contactsLoader.execute();

        showLoader();
    }

    // ----------------------------
    // Overriding Methods


    @Override
    public void onPause() {
        super.onPause();

        // Cancels a load still running when the fragment pauses and hides the loader, which a
        // callback would otherwise have hidden.
        if (contactsLoader != null) {
            contactsLoader.cancel(true);
        }

        hideLoader();
    }

    private void submitPhone(String phone) {

        // Either international pattern is accepted. The trimmed number becomes the order comment,
        // and the screen then goes back.
        if (ContactsLoader.INTERNATIONAL_PHONE_PATTERN.matcher(phone.trim()).matches() ||
                ContactsLoader.INTERNATIONAL_PHONE_ALT_PATTERN.matcher(phone.trim()).matches()) {
            getTakeOrder().setComment(phone.trim());
            onBackPressed();
        } else {
            MessageUtils.showMessage(getAct(), getStringRes(R.string.notification_phone_error_not_international));
        }
    }

    @Override
    public String getScreenName() {
        return "FCreateOrderNotifPhone";
    }

    @Override
    protected String getLogName() {
        return "SelectNotificationsPhoneFragment";
    }


}
