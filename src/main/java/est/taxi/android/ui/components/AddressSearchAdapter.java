/*
 * Binds a list of PsgrAddr search results to list rows, inflating one row layout per address. The
 * adapter keeps a reference to the list passed to the constructor and reads counts and items
 * straight from it. Changes to that list therefore show after notifyDataSetChanged. Each row
 * caches its three child views in a holder stored as the view's tag, and getView fills them,
 * hiding any part whose source value is empty.
 */
package est.taxi.android.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.json.PsgrAddr;

import java.util.ArrayList;

public class AddressSearchAdapter extends ArrayAdapter {
	private LayoutInflater inflater;
    private ArrayList<PsgrAddr> addresses;

    /**
     * Caches the row's child views so that recycled rows skip repeated findViewById lookups.
     */
    private static final class AddressViewHolder {
        public TextView mainTextView;
        public ImageView iconView;
        public TextView secondaryTextView;
    }

	@Override
	public Object getItem(int position) {
		return getAddress(position);
	}

    public AddressSearchAdapter(Context context, ArrayList<PsgrAddr> addresses) {
        // Resource id 0 is passed because getView inflates its own layout, so the superclass never
        // builds rows itself.
        super(context, 0, addresses);
        this.addresses = addresses;
        inflater = LayoutInflater.from(context);
    }

	@Override
	public int getCount() {
		return addresses.size();
	}

	public PsgrAddr getAddress(int position) {
		return addresses.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        AddressViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ad_search_address, parent, false);
            viewHolder = new AddressViewHolder();
            viewHolder.mainTextView = (TextView) convertView.findViewById(R.id.ad_search_address_icon_main_text);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.ad_search_address_icon);
            viewHolder.secondaryTextView = (TextView) convertView.findViewById(R.id.ad_search_address_icon_secondary_text);
            convertView.setTag(viewHolder);
        }
		PsgrAddr addr = getAddress(position);
        // The tag is read back for both new and recycled rows, so a newly created holder is
        // fetched again here rather than kept.
        viewHolder = (AddressViewHolder)convertView.getTag();
        // An icon id of 0 means there is no drawable. The icon is then hidden and its image
        // cleared, so a recycled row does not keep the previous address's icon.
        int addressIcon = addr.getTypeIcon(false);
        if (addressIcon != 0) {
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageResource(addressIcon);
        } else {
            viewHolder.iconView.setVisibility(View.GONE);
            viewHolder.iconView.setImageBitmap(null);
        }
		// Each text is both hidden and emptied when blank, because a recycled row may still hold
		// text from another address.
		if (!addr.getDisplayName().equals("")) {
            viewHolder.mainTextView.setVisibility(View.VISIBLE);
            viewHolder.mainTextView.setText(addr.getDisplayName());
        } else {
            viewHolder.mainTextView.setVisibility(View.GONE);
            viewHolder.mainTextView.setText("");
        }
		
		if (!addr.getSubtitle().equals("")) {
            viewHolder.secondaryTextView.setVisibility(View.VISIBLE);
            viewHolder.secondaryTextView.setText(addr.getSubtitle());
        } else {
            viewHolder.secondaryTextView.setVisibility(View.GONE);
            viewHolder.secondaryTextView.setText("");
        }
		return convertView;
	}
}
