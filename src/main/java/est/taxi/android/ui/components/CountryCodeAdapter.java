/*
 * Presents a filterable country list in which each row shows a name, an optional phone code and a
 * flag icon. Two static maps keyed by country id supply the flag drawable and a string of
 * alternative names. Both are filled once when the class loads and are shared by all instances.
 * The adapter keeps the full list from the constructor and a displayed list. CountryFilter
 * replaces the displayed list with every country whose shown name or alternative names contain the
 * typed text, and getView reads only the displayed list and the static maps.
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

import app.auth.Responses.Country;
import est.taxi.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountryCodeAdapter extends BaseAdapter {
	/**
	 * Maps a country id to its flag drawable. Ids absent here get an invisible flag in their row.
	 */
	private static final Map<Long, Integer> flagResources = new HashMap<Long, Integer>();
	/**
	 * Maps a country id to comma-separated alternative names in Russian and English, which the
	 * filter searches besides the shown name. For example "burma" finds id 104 through this string
	 * even when the shown name differs.
	 */
	private static final Map<Long, String> countryNames = new HashMap<Long, String>();
	static {
		Long ruId = 643L;
		flagResources.put(ruId, R.drawable.ic_flag_russia);

		Long kzId = 398L;
		flagResources.put(kzId, R.drawable.ic_flag_kazakhstan);
		
		Long byId = 112L;
		flagResources.put(byId, R.drawable.ic_flag_belarus);
		
		Long ukId = 804L;
		flagResources.put(ukId, R.drawable.ic_flag_ukraine);

		Long usaId = 840L;
		flagResources.put(usaId, R.drawable.ic_flag_united_states);

		Long portId = 620L;
		flagResources.put(portId, R.drawable.ic_flag_portugal);

		Long kgId = 417L;
		flagResources.put(kgId, R.drawable.ic_flag_kyrgyzstan);

        flagResources.put(496L, R.drawable.ic_flag_mongolia);
        flagResources.put(268L, R.drawable.ic_flag_georgia);
        flagResources.put(233L, R.drawable.ic_flag_estonia);

        flagResources.put(498L, R.drawable.ic_flag_moldova);
        flagResources.put(860L, R.drawable.ic_flag_uzbekistan);

        flagResources.put(51L, R.drawable.ic_flag_armenia);
        flagResources.put(203L, R.drawable.ic_flag_czech_republic);

        flagResources.put(104L, R.drawable.ic_flag_myanmar);

        flagResources.put(826L, R.drawable.ic_flag_united_kingdom);
        flagResources.put(795L, R.drawable.ic_flag_turkmenistan);

        flagResources.put(762L, R.drawable.ic_flag_tajikistan);

		countryNames.put(ruId, "Россия, РФ, Russia");
		countryNames.put(kzId, "Казахстан, РК, Kazakhstan");
		countryNames.put(byId, "Белоруссия, Belarus");
		countryNames.put(ukId, "Украина, Ukraine");
		countryNames.put(usaId, "США, Америка, USA, United States America");
		countryNames.put(portId, "Португалия, Portugal");
        countryNames.put(kgId, "Киргизия, Кыргызстан, Kyrgyzstan");
        countryNames.put(496L, "Монголия, Mongolia");
        countryNames.put(268L, "Грузия, Georgia");
        countryNames.put(233L, "Эстония, Estonia");
        countryNames.put(498L, "Молдавия, Молдова, Moldova");
        countryNames.put(860L, "Узбекистан, Uzbekistan");

        countryNames.put(51L, "Армения, Armenia");
        countryNames.put(203L, "Чехия, Czechia, Czech Republic");

        countryNames.put(104L, "Мьянма, Бирма, Myanmar, Burma");
        countryNames.put(826L, "Великобритания, Англия, United Kingdom, GreatBritain, England");

        countryNames.put(795L, "Туркмения, Туркменистан, Turkmenistan");
        countryNames.put(762L, "Таджикистан, Республика Таджикистан, Tajikistan");
        // This id has searchable names but no flag entry, so it matches searches while its row
        // shows no flag.
        countryNames.put(80414L,"Донецкая Народная Республика, ДНР");
      
	}
	
	private List<Country> countries;
	/**
	 * Starts as the same list as countries, and each filter result replaces it.
	 */
	private List<Country> filteredCountries;
	private LayoutInflater inflater;
	private CountryFilter filter;
	private Typeface typeface;
	/**
	 * Fixed at construction. When it is false, each bound row's code view is made invisible.
	 */
	private boolean showCodes;
	
	/**
	 * A non-static inner class, so each holder also keeps a reference to its adapter. It only
	 * caches the three row views.
	 */
	private class CountryViewHolder {
        private ImageView flagView;
		private TextView nameView;
		private TextView codeView;
	}
	
	@Override
	public Object getItem(int position) {
		return getCountry(position);
	}

	public CountryCodeAdapter(Context context, List<Country> countries, Typeface typeface, boolean showCodes) {
		this.countries = countries;
		filteredCountries = countries;
		this.typeface = typeface;
		this.showCodes = showCodes;

		inflater = LayoutInflater.from(context);
		
		filter = new CountryFilter();
	}

	@Override
	public int getCount() {
		return filteredCountries.size();
	}

	public Country getCountry(int position) {
		return filteredCountries.get(position);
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
		CountryViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.select_country_code_item, null);
			viewHolder = new CountryViewHolder();
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.tvTitle);
			viewHolder.codeView = (TextView) convertView.findViewById(R.id.tvCode);
            viewHolder.flagView = (ImageView) convertView.findViewById(R.id.ivIcon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CountryViewHolder) convertView.getTag();
		}

		Country country = filteredCountries.get(position);
        if (viewHolder.nameView != null) {
            viewHolder.nameView.setTypeface(typeface);
            viewHolder.nameView.setText(country.getCountryName());
        }
		if (viewHolder.codeView != null) {
			if (showCodes){
				viewHolder.codeView.setTypeface(typeface);
				viewHolder.codeView.setText(country.getPhoneCode());
			} else {
				viewHolder.codeView.setVisibility(View.INVISIBLE);
			}
		}

        if (viewHolder.flagView != null) {
            // The id is looked up as a Long key. A missing flag is made invisible rather than
            // gone, so it still takes space and names line up with flagged rows.
            if (flagResources.containsKey(country.getCountryId())){
                viewHolder.flagView.setVisibility(View.VISIBLE);
                viewHolder.flagView.setImageResource(flagResources.get(country.getCountryId()));
            } else {
                viewHolder.flagView.setVisibility(View.INVISIBLE);
            }
        }
		return convertView;
	}

	public Filter getFilter() {
        return this.filter;
    }

	private class CountryFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			// Lowercasing uses the default locale. For example "РОС" becomes "рос" and matches
			// "Россия" through contains, not through a prefix test.
			final String lowFilter = prefix.toString().toLowerCase();

			FilterResults finalResults = new FilterResults();
			final List<Country> srcList = countries;
			final int count = srcList.size();
			final ArrayList<Country> newlist = new ArrayList<Country>(count);

			for (int i = 0; i < count; i++) {
				Country country = srcList.get(i);
				String countryName = country.getCountryName();
				String countryEnglish = "";
				// The key is read from countries.get(i) and the value from country. Both refer to
				// the same entry because srcList is countries.
				if (countryNames.containsKey(countries.get(i).getCountryId())) {
					countryEnglish = countryNames.get(country.getCountryId());
				}
				// A country absent from countryNames is matched on its shown name alone.
				if (countryName.toLowerCase().contains(lowFilter) || countryEnglish.toLowerCase().contains(lowFilter)) {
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
			// Assigning the new list and notifying redraws the rows from the result, while
			// countries stays whole for the next query.
			filteredCountries = (ArrayList<Country>) results.values;
			notifyDataSetChanged();
		}
	}	
}
