/*
 * Lists the BusinessCardType titles under an action bar that shows the parent name; a tap opens
 * the business card slider for the chosen type. The data and parent name given to newInstance are
 * passed unchanged to showBusinessCardSlider, along with the type.
 */
package est.taxi.android.ui.fragments.promo.business_cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.ui.fragments.BaseSearchFragment;

import java.util.ArrayList;

/**
 * The kinds of business cards; one opens its slider.
 */
public class BusinessCardListFragment extends BaseSearchFragment {

    public static BusinessCardListFragment newInstance(String data, String parentName) {
        BusinessCardListFragment f = new BusinessCardListFragment();
        Bundle args = new Bundle();
        args.putString("data", data);
        args.putString("parentName", parentName);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateWithMenu(inflater, container, R.layout.f_business_cards);
        // Final so the click listener can read the same bundle later.
        final Bundle args = getArgs();
        ((TextView) v.findViewById(R.id.actionBarTitle)).setText(args.getString("parentName"));
        // Titles are added in BusinessCardType.values() order, which lets the click handler map a
        // list position straight back to a type: position 0 is PASSENGER, 1 is DRIVER.
        ArrayList<String> titles = new ArrayList<String>();
        for (BusinessCardType type : BusinessCardType.values()) {
            titles.add(type.getTitle());
        }
        ListView list = (ListView) v.findViewById(R.id.lvBusinessCards);
        list.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getAct().showBusinessCardSlider(args.getString("data"), args.getString("parentName"), BusinessCardType.values()[position]);
            }
        });
        return v;
    }

    @Override
    public String getScreenName() {
        return "FBusinessCardList";
    }
}
