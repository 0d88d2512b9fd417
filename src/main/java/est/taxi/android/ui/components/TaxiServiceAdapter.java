/*
 * Shows a filterable list of Taxi entries by name, with a tick on each entry marked as default.
 * The full list from the constructor and the displayed list start as the same object. TaxiFilter
 * builds a new list of taxis whose name contains the typed text, and publishResults makes it the
 * displayed one. Each inflated row keeps its views in a holder stored as its tag.
 */
package est.taxi.android.ui.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import app.auth.Responses.Taxi;
import est.taxi.android.R;

import java.util.ArrayList;
import java.util.List;

public class TaxiServiceAdapter extends BaseAdapter {
	private List<Taxi> taxis;
	private List<Taxi> filteredTaxis;
	private LayoutInflater inflater;
	/**
	 * Created during field initialization, before the constructor assigns taxis. It reads taxis
	 * only when filtering runs, by which time the field is set.
	 */
	private TaxiFilter filter = new TaxiFilter();
    private Long selectedId = null;
	private Typeface typeface;
	private final Context context;
	
	class TaxiViewHolder {
		public TextView nameView;
		public ImageView tickView;

		public TaxiViewHolder() {}
	}
	
	@Override
	public Object getItem(int position) {
		return getTaxi(position);
	}

	public TaxiServiceAdapter(Context context, List<Taxi> taxis, Typeface typeface) {
		this.taxis = taxis;
        filteredTaxis = taxis;
		this.context = context;
		this.typeface = typeface;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return filteredTaxis.size();
	}

	public Taxi getTaxi(int position) {
		return filteredTaxis.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public boolean isEnabled(int arg0) {
		return true;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Read from the filtered list, so positions refer to the current filter result.
		Taxi taxi = filteredTaxis.get(position);

		TaxiViewHolder viewHolder;
		View v;
		if (convertView == null) {
			viewHolder = new TaxiViewHolder();
			v = inflater.inflate(R.layout.select_taxi_service_item, null);
			viewHolder.nameView = (TextView)v.findViewById(R.id.tvOrganizationName);
			viewHolder.tickView= (ImageView)v.findViewById(R.id.ivTick);
			// The typeface is set once at inflation and kept by recycled rows.
			viewHolder.nameView.setTypeface(typeface);
			v.setTag(viewHolder);
		} else {
			v = convertView;
			viewHolder = (TaxiViewHolder) v.getTag();
		}
		
		if (viewHolder.nameView != null) {
			String taxiName = taxi.getTaxiName();
			viewHolder.nameView.setText(taxiName);
		}
		
		// Only an isDefault value of exactly 1 shows the tick. Otherwise the tick is invisible but
		// still takes space, so names keep their position.
		if (taxi.getIsDefault() == 1) {
			viewHolder.tickView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tickView.setVisibility(View.INVISIBLE);
		}
		
		return v;
	}

	public Filter getFilter() {
        return this.filter;
    }

	private class TaxiFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			final String lowFilter = prefix.toString().toLowerCase();
			
			FilterResults finalResults = new FilterResults();
			final List<Taxi> srcList = taxis;
			final int count = srcList.size();
			final ArrayList<Taxi> newlist = new ArrayList<Taxi>(count);

			for (int i = 0; i < count; i++) {
				Taxi taxi = srcList.get(i);
				String taxiName = taxi.getTaxiName();
				// This is a case-insensitive substring match using default-locale lowercasing. For
				// example "cent" matches "Central".
				if (taxiName.toLowerCase().contains(lowFilter)) {
					newlist.add(srcList.get(i));
				}
			}
			finalResults.values = newlist;
			finalResults.count = newlist.size();
			return finalResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The full taxis list is left unchanged, so each new query filters from all entries.
			filteredTaxis = (ArrayList<Taxi>) results.values;
			notifyDataSetChanged();
		}
	}	
}
