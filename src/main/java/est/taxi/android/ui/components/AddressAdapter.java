/*
 * Adapts three address lists for one list view: station addresses, nearby addresses and search
 * results, shown in that order as one run of rows. getCount and getAddress map a flat row position
 * onto the lists by subtracting each list's size in turn, and getView sends each row to a binder
 * for its section, which adds a section title on the first row of a group. Stations and search
 * results share one row layout and holder while nearby rows use another, so a recycled view is
 * inflated again when its holder type does not match. The filter narrows the station and nearby
 * lists from snapshots taken on the first pass; search results are left as set.
 */
package est.taxi.android.ui.components;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.json.PsgrAddr;

import java.util.ArrayList;

public class AddressAdapter extends ArrayAdapter {
    private LayoutInflater inflater;
    /**
     * Starts as the list given to the constructor, which is also the ArrayAdapter's own list; the
     * setter and the filter replace it with other list objects, so every read here goes through
     * getAddress rather than the superclass list.
     */
    private ArrayList<PsgrAddr> nearbyAddresses;
    private ArrayList<PsgrAddr> stationAddresses;
    private ArrayList<PsgrAddr> searchResults;

    /**
     * Full, unfiltered copies of the nearby and station lists that the filter searches; null until
     * the first filter pass, and reset to null by the matching setter so the next pass copies the
     * new list.
     */
    private ArrayList<PsgrAddr> nearbyBackup;
    private ArrayList<PsgrAddr> stationsBackup;

    private Filter filter;

    /**
     * Overridden so items come from the three section lists through getAddress, not from the list
     * held by ArrayAdapter.
     */
    @Override
    public Object getItem(int i) {
        return getAddress(i);
    }

    public AddressAdapter(Context context, ArrayList<PsgrAddr> addresses) {
        super(context, 0, addresses);
        nearbyAddresses = addresses;
        stationAddresses = new ArrayList<>();
        searchResults = new ArrayList<>();

        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Total rows across all three sections; each list must be non-null, which the constructor and
     * publishResults ensure for stations and nearby.
     */
    @Override
    public int getCount() {
        return stationAddresses.size() + nearbyAddresses.size() + searchResults.size();
    }

    // Rows are stations first, then nearby addresses, then search results.
    public PsgrAddr getAddress(int i) {
        // With 2 stations, 3 nearby and 4 results, row 6 fails 6 < 2, becomes 4, fails 4 < 3,
        // becomes 1 and returns searchResults.get(1); a row at or past getCount throws from the
        // last list.
        if (i < stationAddresses.size())
            return stationAddresses.get(i);

        i -= stationAddresses.size();
        if (i < nearbyAddresses.size())
            return nearbyAddresses.get(i);

        i -= nearbyAddresses.size();

        return searchResults.get(i);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new AddressFilter();
        }
        return filter;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The same offsets as getAddress pick the binder: in that example row 4 gives 4 - 2 = 2,
        // which is under 3, so it is a nearby row.
        if(position < stationAddresses.size()){
            return bindStationRow(position, convertView, parent);
        }
        if (position - stationAddresses.size() < nearbyAddresses.size()) {
            return bindNearbyRow(position, convertView, parent);
        } else {
            return bindResultRow(position, convertView, parent);
        }
    }

    private View bindStationRow(int position, View convertView, ViewGroup viewGroup) {
        // Station and result rows use ad_search_address with an AddressViewHolder, nearby rows use
        // ad_nearest_address with a NearestAddressViewHolder; the adapter reports a single view
        // type, so a recycled nearby view can arrive here and must be inflated again before the
        // cast below.
        if (convertView == null || convertView.getTag() instanceof NearestAddressViewHolder) {
            convertView = inflater.inflate(R.layout.ad_search_address, viewGroup, false);

            AddressViewHolder row = new AddressViewHolder();
            row.mainText = (TextView) convertView.findViewById(R.id.ad_search_address_icon_main_text);
            row.icon = (ImageView) convertView.findViewById(R.id.ad_search_address_icon);
            row.secondaryText = (TextView) convertView.findViewById(R.id.ad_search_address_icon_secondary_text);
            row.sectionTitle = (TextView) convertView.findViewById(R.id.ad_nearest_address_section_title);

            convertView.setTag(row);
        }

        PsgrAddr addr = getAddress(position);

        AddressViewHolder row = (AddressViewHolder) convertView.getTag();
        // The title is hidden first so a recycled row that had one does not keep it; it is shown
        // again below only at a group boundary.
        row.sectionTitle.setVisibility(View.GONE);

        // Quick address group 21 gets the q8 icon and any other group gets q2.
        int icon = 0;
        if(addr!=null){
            icon = addr.getQuickAddressGroupId() == 21 ? R.drawable.q8 : R.drawable.q2;
        }

        row.icon.setVisibility(View.VISIBLE);
        row.icon.setImageResource(icon);

        // An empty display name or subtitle hides its text view and clears it so recycled text
        // does not linger; the getters are expected to return non-null strings.
        if (!addr.getDisplayName().equals("")) {
            row.mainText.setVisibility(View.VISIBLE);
            row.mainText.setText(addr.getDisplayName());
        } else {
            row.mainText.setVisibility(View.GONE);
            row.mainText.setText("");
        }

        if (!addr.getSubtitle().equals("")) {
            row.secondaryText.setVisibility(View.VISIBLE);
            row.secondaryText.setText(addr.getSubtitle());
        } else {
            row.secondaryText.setVisibility(View.GONE);
            row.secondaryText.setText("");
        }


        // A station row starts a group when it is the first row or its group id differs from the
        // row above, which is also a station; with groups 21, 21, 7 the titles appear on rows 0
        // and 2, group 21 taking the airports string and any other the stations string, both
        // upper-cased.
        if (position == 0 || addr.getQuickAddressGroupId() != getAddress(position - 1).getQuickAddressGroupId()) {
            row.sectionTitle.setVisibility(View.VISIBLE);
            String sectionTitle;
            if (stationAddresses.get(position).getQuickAddressGroupId() == 21L) {
                sectionTitle = getContext().getResources().getString(R.string.find_address_by_name_airports).toUpperCase();
            } else {
                sectionTitle = getContext().getResources().getString(R.string.find_address_by_name_stations).toUpperCase();
            }
            row.sectionTitle.setText(sectionTitle);
        }

        return convertView;
    }

    private View bindNearbyRow(int position, View convertView, ViewGroup parent) {

        // Mirror of the station check: a recycled view holding an AddressViewHolder is replaced by
        // a fresh ad_nearest_address row.
        if (convertView == null || convertView.getTag() instanceof AddressViewHolder) {
            convertView = inflater.inflate(R.layout.ad_nearest_address, parent, false);

            NearestAddressViewHolder row = new NearestAddressViewHolder();
            row.text = (TextView) convertView.findViewById(R.id.ad_nearest_address_text);
            row.icon = (ImageView) convertView.findViewById(R.id.ad_nearest_address_icon);
            row.sectionTitle = (TextView) convertView.findViewById(R.id.ad_nearest_address_section_title);

            convertView.setTag(row);
        }
        PsgrAddr addr = getAddress(position);
        NearestAddressViewHolder row = (NearestAddressViewHolder) convertView.getTag();
        row.sectionTitle.setVisibility(View.GONE);
        // Type 5 addresses get the active location icon, all others the small car icon.
        if (addr.getType() == 5) {
            row.icon.setImageResource(R.drawable.ic_location_active);
        } else {
            row.icon.setImageResource(R.drawable.ic_car_small_grey);
        }

        // showAddr 0 shows the display address; any other value shows the display name.
        if (addr.getShowAddr() == 0) {
            row.text.setText(addr.getDisplayAddress());
        } else {
            row.text.setText(addr.getDisplayName());
        }

        // The first nearby row always carries a title: the near addresses string if any nearby
        // address has type 5, otherwise the my addresses string.
        if (position - stationAddresses.size() == 0) {
            getAddress(0);

            row.sectionTitle.setVisibility(View.VISIBLE);
            boolean adIsNear = false;
            for (PsgrAddr address : nearbyAddresses) {
                if (address.getType() == 5) {
                    adIsNear = true;
                    break;
                }
            }
            if (adIsNear) {
                row.sectionTitle.setText(getContext().getResources().getString(R.string.find_address_by_name_near_addresses).toUpperCase());
            } else {
                row.sectionTitle.setText(getContext().getResources().getString(R.string.find_address_by_name_my_addresses).toUpperCase());
            }
        } else {
            // Later nearby rows show a title only where the type changes from the row above and
            // the current type is not 5.
            PsgrAddr previousPosition = getAddress(position - 1);
            PsgrAddr currentPosition = getAddress(position);
            if (currentPosition.getType() != previousPosition.getType() && currentPosition.getType() != 5) {
                row.sectionTitle.setVisibility(View.VISIBLE);
                if (currentPosition.getType() == 5) {
                    row.sectionTitle.setText(getContext().getResources().getString(R.string.find_address_by_name_near_addresses).toUpperCase());
                } else {
                    row.sectionTitle.setText(getContext().getResources().getString(R.string.find_address_by_name_my_addresses).toUpperCase());
                }
            }
        }

        return convertView;
    }

    private View bindResultRow(int position, View convertView, ViewGroup viewGroup) {
        // Same recycling rule and holder as station rows, since both use ad_search_address.
        if (convertView == null || convertView.getTag() instanceof NearestAddressViewHolder) {
            convertView = inflater.inflate(R.layout.ad_search_address, viewGroup, false);

            AddressViewHolder row = new AddressViewHolder();
            row.mainText = (TextView) convertView.findViewById(R.id.ad_search_address_icon_main_text);
            row.icon = (ImageView) convertView.findViewById(R.id.ad_search_address_icon);
            row.secondaryText = (TextView) convertView.findViewById(R.id.ad_search_address_icon_secondary_text);
            row.sectionTitle = (TextView) convertView.findViewById(R.id.ad_nearest_address_section_title);

            convertView.setTag(row);
        }

        PsgrAddr addr = getAddress(position);

        AddressViewHolder row = (AddressViewHolder) convertView.getTag();


        // getTypeIcon(false) returning 0 means no icon; the view is hidden and its image cleared
        // so a recycled icon is not shown.
        int icon = addr.getTypeIcon(false);
        if (icon == 0) {
            row.icon.setVisibility(View.GONE);
            row.icon.setImageBitmap(null);
        } else {
            row.icon.setVisibility(View.VISIBLE);
            row.icon.setImageResource(icon);
        }

        if (!addr.getDisplayName().equals("")) {
            row.mainText.setVisibility(View.VISIBLE);
            row.mainText.setText(addr.getDisplayName());
        } else {
            row.mainText.setVisibility(View.GONE);
            row.mainText.setText("");
        }

        if (!addr.getSubtitle().equals("")) {
            row.secondaryText.setVisibility(View.VISIBLE);
            row.secondaryText.setText(addr.getSubtitle());
        } else {
            row.secondaryText.setVisibility(View.GONE);
            row.secondaryText.setText("");
        }

        // Only the first search result gets the found addresses title, and only when station or
        // nearby rows come before it; with both lists empty, position 0 is the first result and
        // shows no title.
        if (position == nearbyAddresses.size() + stationAddresses.size() && position != 0) {
            row.sectionTitle.setVisibility(View.VISIBLE);
            String sectionTitle = getContext().getResources().getString(R.string.find_address_by_name_found_addresses).toUpperCase();
            row.sectionTitle.setText(sectionTitle);
        } else {
            row.sectionTitle.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * None of the setters calls notifyDataSetChanged, so the caller must do so after changing a
     * list; clearing the backup makes the next filter pass snapshot the new list instead of the
     * old one.
     */
    public void setNearbyAddresses(ArrayList<PsgrAddr> addresses) {
        nearbyAddresses = addresses;
        nearbyBackup = null;
    }

    public void setStationAddresses(ArrayList<PsgrAddr> addresses) {
        stationAddresses = addresses;
        stationsBackup = null;
    }

    /**
     * Search results have no backup and are never touched by the filter.
     */
    public void setSearchResults(ArrayList<PsgrAddr> results) {
        searchResults = results;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Filters nearby and station rows by text; performFiltering runs off the UI thread and builds
     * a SparseArray keyed 0 for nearby and 1 for stations, and publishResults installs those two
     * lists on the UI thread.
     */
    private class AddressFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<PsgrAddr> nearbyFilteredList = new ArrayList<PsgrAddr>();
            ArrayList<PsgrAddr> stationsFilteredList = new ArrayList<PsgrAddr>();

            SparseArray<ArrayList<PsgrAddr>> result = new SparseArray<>();
            result.put(0, nearbyFilteredList);
            result.put(1, stationsFilteredList);

            filterResults.values = result;

            // The backup is copied when missing or when the live list has grown beyond it; once a
            // pass has shrunk the live list to its matches the backup is larger and is kept, so
            // later passes still search the full list.
            if (nearbyBackup == null || nearbyBackup.size() < nearbyAddresses.size()) {
                nearbyBackup = new ArrayList<PsgrAddr>(nearbyAddresses);
            }

            if (stationsBackup == null || stationsBackup.size() < stationAddresses.size()) {
                stationsBackup = new ArrayList<PsgrAddr>(stationAddresses);
            }

            // Matching is a case-insensitive substring test against the trimmed text: nearby rows
            // match on street or house, and stations also match on display name; with text "main",
            // a street "Main St" matches.
            if (constraint != null && constraint.length() != 0) {
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < nearbyBackup.size(); i++) {
                    PsgrAddr item = nearbyBackup.get(i);

                    if ((item.getStreet() != null && item.getStreet().toLowerCase().contains(
                            constraint.toString().trim().toLowerCase()))
                            || (item.getHouse() != null && item.getHouse().trim().toLowerCase().contains(
                            constraint.toString().trim().toLowerCase()))) {
                        nearbyFilteredList.add(item);
                    }
                }

                for (int i = 0; i < stationsBackup.size(); i++) {
                    PsgrAddr item = stationsBackup.get(i);

                    if ((item.getStreet() != null && item.getStreet().toLowerCase().contains(
                            constraint.toString().trim().toLowerCase()))
                            || (item.getHouse() != null && item.getHouse().trim().toLowerCase().contains(
                            constraint.toString().trim().toLowerCase()))
                            || (item.getDisplayName() != null && item.getDisplayName().trim().toLowerCase().contains(
                            constraint.toString().trim().toLowerCase()))) {
                        stationsFilteredList.add(item);
                    }
                }

                filterResults.count = nearbyBackup.size() + stationsBackup.size();
            } else {
                // Null or empty text puts the full backups back as the live lists.
                filterResults.count = nearbyBackup.size() + stationsBackup.size();
                result
                        .put(0,
                                nearbyBackup);

                result.put(1, stationsBackup);
                filterResults.values = result;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Both lists replace the live ones, and a missing entry becomes an empty list so
            // getCount and getAddress never read null.
            SparseArray<ArrayList<PsgrAddr>> filteredResults = (SparseArray<ArrayList<PsgrAddr>>) results.values;
            nearbyAddresses = filteredResults.get(0);
            stationAddresses = filteredResults.get(1);
            if (nearbyAddresses == null) {
                nearbyAddresses = new ArrayList<>();
            }
            if (stationAddresses == null) {
                stationAddresses = new ArrayList<>();
            }
            notifyDataSetChanged();
        }
    }

    private static final class AddressViewHolder {
        public TextView mainText;
        public TextView secondaryText;
        public ImageView icon;
        public TextView sectionTitle;
    }

    private static final class NearestAddressViewHolder {
        public TextView text;
        public ImageView icon;
        public TextView sectionTitle;
    }
}
