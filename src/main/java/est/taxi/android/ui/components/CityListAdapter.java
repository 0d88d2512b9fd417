/*
 * Shows a filterable list of City entries, each row with a city name and an optional region line.
 * Two lists are kept: the full source list given to the constructor and the list currently shown,
 * which starts as the same object. CityFilter builds a new list of cities whose name starts with
 * the typed text, and publishResults swaps it in as the shown list. From then on getCount, getItem
 * and getView all read from that list. Row layout params are rebuilt on each bind, with margins
 * converted from dp through the current activity held by App.
 */
package est.taxi.android.ui.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.auth.Responses.City;
import est.taxi.android.App;
import est.taxi.android.R;

import java.util.ArrayList;
import java.util.List;

public class CityListAdapter extends BaseAdapter {
	/**
	 * Full unfiltered list. Filtering always starts from this, so an earlier query never narrows a
	 * later one.
	 */
	private List<City> cities;
	/**
	 * List being displayed. Each filter result replaces it, and until the first filter runs it is
	 * the same object as cities.
	 */
	private List<City> filteredCities;
	private LayoutInflater inflater;
	private CityFilter filter;
	private Typeface typeface;
	
	private static class CityViewHolder {
		private TextView nameView;
		private TextView regionView;
		private LinearLayout localityContainer;
	}
	
	@Override
	public Object getItem(int position) {
		return getCity(position);
	}

	public CityListAdapter(Context context, List<City> cities, Typeface typeface) {
		this.cities = cities;
		filteredCities = cities;
		this.typeface = typeface;
		inflater = LayoutInflater.from(context);
        filter = new CityFilter();
	}

	@Override
	public int getCount() {
		return filteredCities.size();
	}

	public City getCity(int position) {
		return filteredCities.get(position);
	}
	
	/**
	 * Ids are positions in the filtered list, so an id does not follow a city across filter
	 * changes.
	 */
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
		CityViewHolder viewHolder = null;
		if (convertView == null) {
			// Inflated without a parent, so the root's layout params from the item layout are not
			// applied, and getView sets params on the child views explicitly.
			convertView = inflater.inflate(R.layout.select_city_item, null);
			viewHolder = new CityViewHolder();
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.tvCityName);
			viewHolder.regionView = (TextView) convertView.findViewById(R.id.tvRegionName);
            viewHolder.localityContainer = (LinearLayout) convertView.findViewById(R.id.llLocalityContainer);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CityViewHolder) convertView.getTag();
		}

		City city = filteredCities.get(position);
		if (viewHolder.nameView != null) {
			viewHolder.nameView.setTypeface(typeface);
			String cityName = city.getCityName();
			viewHolder.nameView.setText(cityName);
			// Name params are reset on each bind, since a previous bind with no region may have
			// replaced them with plainParams.
			viewHolder.nameView.setLayoutParams(cityNameParams());
		}
		if (viewHolder.regionView != null){
			String regionName = city.getRegionName();
			// A null or empty region hides the region line. The name then fills the row with no
			// margins, and the locality container takes full height with a 27 dp left indent.
			if (regionName != null && !regionName.equals("")) {
				viewHolder.regionView.setTypeface(typeface);
				viewHolder.regionView.setText(regionName);
				viewHolder.regionView.setVisibility(View.VISIBLE);
                // With a region shown, the container wraps its content height, still with a 27 dp
                // left indent.
                if (viewHolder.localityContainer != null)
                    viewHolder.localityContainer.setLayoutParams(regionParams());
			} else {
				viewHolder.regionView.setVisibility(View.GONE);
                if (viewHolder.nameView != null)
                    viewHolder.nameView.setLayoutParams(plainParams());
                if (viewHolder.localityContainer != null)
                    viewHolder.localityContainer.setLayoutParams(localityParams());
			}
		}
		return convertView;
	}

    /**
     * Each params helper returns a new object per call, so no two rows share one params instance.
     */
    private ViewGroup.LayoutParams regionParams() {
        LinearLayout.LayoutParams regionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        regionParams.setMargins(App.instance.getCurrentActivity().dpToPx(27.0F), 0, 0, 0);
        return regionParams;
    }

    private ViewGroup.LayoutParams localityParams() {
        LinearLayout.LayoutParams localityParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        localityParams.setMargins(App.instance.getCurrentActivity().dpToPx(27.0F), 0, 0, 0);
        return localityParams;
    }

    private ViewGroup.LayoutParams plainParams() {
        LinearLayout.LayoutParams plainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        plainParams.setMargins(0, 0, 0, 0);
        return plainParams;
    }

    private ViewGroup.LayoutParams cityNameParams() {
        LinearLayout.LayoutParams plainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        plainParams.setMargins(0, App.instance.getCurrentActivity().dpToPx(12.0F), 0, 0);
        return plainParams;
    }

	public Filter getFilter() {
        return this.filter;
    }

	private class CityFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			// Matching lowercases both sides with the default locale and tests only name prefixes.
			// For example "mo" keeps "Moscow" but not "Kolomna".
			final String lowFilter = prefix.toString().toLowerCase();

			FilterResults finalResults = new FilterResults();
			final List<City> srcList = cities;
			final int count = srcList.size();
			final ArrayList<City> newlist = new ArrayList<City>(count);

			for (int i = 0; i < count; i++) {
				City cityu = srcList.get(i);
				String city = cityu.getCityName();
				String region = "";
				if (cityu.getRegionName() != null) {
					region = cityu.getRegionName();
				}
				if (city.toLowerCase().startsWith(lowFilter)) {
					newlist.add(srcList.get(i));
				}
			}
			finalResults.values = newlist;
			finalResults.count = newlist.size();
			return finalResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Filter calls this on the UI thread. Replacing the reference and then notifying makes
			// the list redraw from the new result while cities stays whole.
			filteredCities = (ArrayList<City>) results.values;
			notifyDataSetChanged();
		}

	}
}
