/*
 * Lists phone contacts with a checkbox and filters them by phone, email or name. contacts is the
 * list shown. filteredContacts is the source that filtering searches and that add and addContact
 * append to. Each row shows either the email or the phone as its detail, chosen by mode.
 */
package est.taxi.android.ui.components;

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

/**
 * Contacts List adapter for AutoCompleteTextView
 * 
 *
 */
public class InvitationsContactsListAdapter extends ArrayAdapter{
	
	/**
	 * The displayed list; getCount, getContact and getView read it, and each published filter
	 * result replaces it.
	 */
	private ArrayList<est.taxi.android.json.PhoneContact> contacts;
	/**
	 * Source list searched by ContactsFilter and extended by addContact.
	 */
	private ArrayList<est.taxi.android.json.PhoneContact> filteredContacts;
	private Filter filter;
	private LayoutInflater inflater;
	/**
	 * Chooses whether each row's detail text is the email or the phone.
	 */
	private AdapterMode mode;
	
	public static enum AdapterMode 
	{
		EMAIL, PHONE				
	}
	
	protected InvitationsContactsListAdapter() { 
		super (null,0);
	}

	@Override
	public void add(Object item) {
		// Routes ArrayAdapter's add to addContact, so items go into the filter source rather than
		// ArrayAdapter's own storage.
		addContact((est.taxi.android.json.PhoneContact)item);
	}
	
	@Override
	public Object getItem(int position) {
		return getContact(position);
	}
	
	@Override
	public int getCount() {
		return contacts.size();
	}
	
	public est.taxi.android.json.PhoneContact getContact(int index) {
		return contacts.get(index);
	}
	
	@Override
	public Filter getFilter() {
        if (filter == null){
            filter = new ContactsFilter();
        }
        return filter;
	}
	
	public void addContact(est.taxi.android.json.PhoneContact contact) {
        if (filteredContacts == null){
        	// On the first call this copies contacts, so the existing entries are kept before the
        	// new one is appended.
        	filteredContacts = new ArrayList<est.taxi.android.json.PhoneContact>(contacts);
        }
        filteredContacts.add(contact);
		// getCount still reads contacts, so the added contact is counted only once a filter pass
		// publishes a list that contains it.
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		if (convertView == null) {
			view = inflater.inflate(R.layout.ad_contact_row, parent, false);
		} else {
			view = convertView;
		}
		
		est.taxi.android.json.PhoneContact contact = getContact(position);

		// Setting contact visibility for Invitations screen 
		((CheckBox)view.findViewById(R.id.ad_contact_row_checkbox)).setVisibility(View.VISIBLE);		
		((CheckBox)view.findViewById(R.id.ad_contact_row_checkbox)).setChecked(contact.isPrimary());
		
		// setting content details depending on mode
		String details = "";
		// Any other mode leaves the detail empty.
		switch(mode) {
		case EMAIL:
			details = contact.getEmail();
			break;
		case PHONE:
			details = contact.getPhone();
			break;			
		default:
			break;
		}

		// A row with a non-blank name shows the name and the detail on two lines. Otherwise the
		// detail takes the name slot and the second line is hidden.
		if (contact.getName() != null && contact.getName().trim().length() > 0)
		{
			((TextView)view.findViewById(R.id.ad_contact_row_phone)).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.ad_contact_row_name)).setText(contact.getName());
			((TextView)view.findViewById(R.id.ad_contact_row_phone)).setText(details);
		} else {	
			// hide contact phone TextView if no contact name exists
			((TextView)view.findViewById(R.id.ad_contact_row_phone)).setVisibility(View.GONE);
			((TextView)view.findViewById(R.id.ad_contact_row_name)).setText(details);
		}
		
		return view;			
	
	}		
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private class ContactsFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
            ArrayList<est.taxi.android.json.PhoneContact> arrayList = new ArrayList<est.taxi.android.json.PhoneContact>();
            // The snapshot is rebuilt when it is smaller than contacts: with 3 in the snapshot and
            // 5 shown, it is copied again from contacts.
            if (filteredContacts == null || filteredContacts.size() < contacts.size()){
                filteredContacts = new ArrayList<est.taxi.android.json.PhoneContact>(contacts);
            }
            if (constraint == null || constraint.length() == 0) {
                result.count = filteredContacts.size();
                result.values = filteredContacts;
            } else {
            	// The constraint is trimmed and lowercased once here; each field is trimmed and
            	// lowercased before comparing, and null fields are skipped.
            	constraint = constraint.toString().trim().toLowerCase();
                for (int k = 0; k < filteredContacts.size(); k++) {
                	est.taxi.android.json.PhoneContact contact = filteredContacts.get(k);
                	if 	(
                			(contact.getPhone()!=null && contact.getPhone().trim().toLowerCase().contains(constraint.toString())) ||
                			(contact.getEmail()!=null && contact.getEmail().trim().toLowerCase().contains(constraint.toString())) ||
                			(contact.getName()!=null && contact.getName().trim().toLowerCase().contains(constraint.toString()))
                		)
                			arrayList.add(contact);
                }
                result.count = arrayList.size();
                result.values = arrayList;
            }
            return result;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
            // A null result becomes an empty list so getCount and getView keep working.
            contacts = (ArrayList<est.taxi.android.json.PhoneContact>) results.values;
			if (contacts == null) {
				contacts = new ArrayList<est.taxi.android.json.PhoneContact>();
			}
            notifyDataSetChanged();
        }
		
	}
}
