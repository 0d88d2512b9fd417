/*
 * Lists phone contacts and filters them by name prefix or phone substring. contacts is the visible
 * list and is shared with ArrayAdapter; addedContacts is the full source the filter searches,
 * copied from contacts on first use and grown by addContact. A filter pass rewrites contacts in
 * place from that source, so added contacts only appear after the next filtering.
 */
package est.taxi.android.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.json.PhoneContact;

import java.util.ArrayList;

public class ContactAdapter extends ArrayAdapter {
    private LayoutInflater inflater;
    private ArrayList<PhoneContact> contacts;
    /**
     * Full list behind the filter; null until the first addContact call or filter pass.
     */
    private ArrayList<PhoneContact> addedContacts;

    private Filter filter;

    /**
     * Routed to addContact so added items land in addedContacts, not in the visible list.
     */
    @Override
    public void add(Object object) {
        addContact((PhoneContact) object);
    }

    @Override
    public Object getItem(int i) {
        return getContact(i);
    }

    public ContactAdapter(Context context, ArrayList<PhoneContact> addresses) {
        super(context, 0, addresses);
        this.contacts = addresses;

        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    public PhoneContact getContact(int i) {
        return contacts.get(i);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }

    /**
     * With visible contacts [A, B], adding C makes addedContacts [A, B, C] while getCount stays 2
     * until a filter pass with empty text copies all three back.
     */
    public void addContact(PhoneContact contact) {
        if (addedContacts == null) {
            addedContacts = new ArrayList<>(contacts);
        }
        addedContacts.add(contact);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ad_contact_row, parent, false);
        }

        PhoneContact contact = getContact(position);

        // The checkbox in the row layout is always hidden here.
        CheckBox row = (CheckBox) convertView.findViewById(R.id.ad_contact_row_checkbox);
        row.setVisibility(View.GONE);

        // With a non-blank name the row shows name and phone; otherwise the phone goes into the
        // name field and the phone view is hidden.
        if (contact.getName() != null && contact.getName().trim().length() > 0) {
            ((TextView) convertView.findViewById(R.id.ad_contact_row_phone)).setVisibility(View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.ad_contact_row_name)).setText(contact.getName());
            ((TextView) convertView.findViewById(R.id.ad_contact_row_phone)).setText(contact.getPhone());
        } else {
            ((TextView) convertView.findViewById(R.id.ad_contact_row_phone)).setVisibility(View.GONE);
            ((TextView) convertView.findViewById(R.id.ad_contact_row_name)).setText(contact.getPhone());
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<PhoneContact> filteredList = new ArrayList<PhoneContact>();

            // Copied again only when missing or smaller than the visible list, so a list shrunk by
            // an earlier pass does not overwrite the full source.
            if (addedContacts == null || addedContacts.size() < contacts.size()) {
                addedContacts = new ArrayList<PhoneContact>(contacts);
            }

            if (constraint != null && constraint.length() != 0) {
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < addedContacts.size(); i++) {
                    PhoneContact item = addedContacts.get(i);

                    // Both sides are lower-cased; a name must start with the text while a phone
                    // need only contain it, and the text is not trimmed.
                    if ((item.getName() != null && item.getName().toLowerCase().startsWith(constraint.toString())) ||
                            item.getPhone().toLowerCase().contains(constraint.toString())
                            ) {
                        filteredList.add(item);
                    }
                }
                filterResults.count = filteredList.size();
                filterResults.values = filteredList;
            } else {
                filterResults.count = addedContacts.size();
                filterResults.values = addedContacts;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // contacts is cleared and refilled rather than replaced, so ArrayAdapter keeps the
            // same list object; when results or their values are null the list is left empty.
            contacts.clear();
            if (results != null && results.values != null) {
                contacts.addAll((ArrayList) results.values);
            }
            if (contacts == null) {
                contacts = new ArrayList<>();
            }
            notifyDataSetChanged();
        }
    }
}
