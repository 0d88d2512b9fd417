/*
 * Supplies house entries to an AutoCompleteTextView and filters them by case-insensitive
 * substring. houses is the list currently shown. The first filter pass copies it into
 * filteredHouses, which then serves as the source for every later pass. publishResults swaps
 * houses for the result and refreshes the list.
 */
package est.taxi.android.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.json.PsgrAddrHouse;

import java.util.ArrayList;

/**
 * House list adapter for AutoCompleteTextView
 */
public class HouseAdapter extends ArrayAdapter {

	/**
	 * The displayed list; getCount and getHouse read it, and each published filter result replaces
	 * it.
	 */
	private ArrayList<est.taxi.android.json.PsgrAddrHouse> houses;
	/**
	 * Unfiltered snapshot that each filter pass searches, taken from houses on the first pass.
	 */
	private ArrayList<est.taxi.android.json.PsgrAddrHouse> filteredHouses;

	private Filter filter;


	public HouseAdapter(Context context, ArrayList<est.taxi.android.json.PsgrAddrHouse> houses) {
		super(context,0, houses);
		this.houses = houses;
	}



	@Override
	public Object getItem(int position) {
		return getHouse(position);
	}

	@Override
	public int getCount() {
		return houses.size();
	}

	public est.taxi.android.json.PsgrAddrHouse getHouse(int index) {
		return houses.get(index);
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			// Created on first request and reused afterwards.
			filter = new HouseFilter();
		}
		return filter;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// The holder is created only when a new row is inflated; recycled rows keep the holder
		// stored in their tag.
		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.ad_house_row, parent, false);
			HouseViewHolder houseViewHolder = new HouseViewHolder();
			houseViewHolder.text = (TextView) view.findViewById(R.id.ad_house_row_text);
			view.setTag(houseViewHolder);
		}
		est.taxi.android.json.PsgrAddrHouse house = getHouse(position);
		HouseViewHolder holder = (HouseViewHolder) view.getTag();
		holder.text.setText(house.getHouse());
		return view;
	}

	private class HouseFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			ArrayList<est.taxi.android.json.PsgrAddrHouse> arrayList = new ArrayList<est.taxi.android.json.PsgrAddrHouse>();

			if (filteredHouses==null) {
				filteredHouses = new ArrayList<est.taxi.android.json.PsgrAddrHouse>(houses);
			}

			// A null or empty constraint publishes the whole snapshot.
			if (constraint == null || constraint.length() == 0) {
                result.count = filteredHouses.size();
                result.values = filteredHouses;
			} else {
				constraint = constraint.toString().trim().toLowerCase();
				for (int i = 0; i < filteredHouses.size(); i++) {
					est.taxi.android.json.PsgrAddrHouse house = filteredHouses.get(i);
					// Both sides are trimmed and lowercased, so "12a" matches a house of " 12A/1".
					if (house.getHouse().trim().toLowerCase().contains(constraint.toString().trim().toLowerCase()))
						arrayList.add(house);
				}
				result.count = arrayList.size();
				result.values = arrayList;
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// A null result becomes an empty list so getCount and getView keep working.
			houses = (ArrayList<est.taxi.android.json.PsgrAddrHouse>) results.values;
			if (houses == null) {
				houses = new ArrayList<est.taxi.android.json.PsgrAddrHouse>();
			}
			notifyDataSetChanged();
		}

	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the item id.
		return position;
	}

	private static final class HouseViewHolder {
        public TextView text;
	}
	
}
