/*
 * Shows the activity's promo landings in a list followed by a single description row, and opens a
 * landing's content when its row is tapped. The adapter gets a mixed list of Landing objects with
 * a trailing DescriptionItem. The click listener relies on the landings coming first, so that a
 * row position equals a landing index. setupActionBar styles the title bar and wires the back
 * button, when present, to the activity's back handling.
 */
package est.taxi.android.ui.fragments.promo.landings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.models.promo.Landing;
import est.taxi.android.models.promo.Landings;
import est.taxi.android.ui.fragments.BaseSearchFragment;

import java.util.ArrayList;
import java.util.List;

public class LandingListFragment extends BaseSearchFragment {

    public static LandingListFragment newInstance() {
        return new LandingListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflateWithMenu(inflater, container, R.layout.f_landings);
        ListView lsvLandings = (ListView) layoutView.findViewById(R.id.lsvLandings);

        List<Landing> landings = getLandings().getLandings();
        // A new ArrayList copies the landings, so appending the description row does not change
        // the list returned by Landings.
        List<Object> items = new ArrayList<>(landings);
        Object desc = new LandingListAdapter.DescriptionItem();
        // The description goes last so that positions 0 to n-1 stay landings. For example, with 3
        // landings, rows 0–2 are landings and row 3 is the description.
        items.add(desc);

        lsvLandings.setAdapter(new LandingListAdapter(getAct(), items, getAct().getRegularFont()));
        lsvLandings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on the description row are ignored. For a landing row, the list position is
                // passed on as the landing index.
                if (parent.getItemAtPosition(position) instanceof Landing) {
                    getAct().showLandingContent(position);
                }
            }
        });
        setupActionBar(layoutView);
        return layoutView;
    }

    public void setupActionBar(View layoutView) {
        TextView tv = (TextView) layoutView.findViewById(R.id.actionBarTitle);
        tv.setText(getString(R.string.title_landings));
        tv.setAllCaps(true);
        tv.setTextSize(16.0F);
        tv.setTextColor(getResources().getColor(R.color.color_text_hint));
        Typeface tf = getAct().getRegularFont();
        tv.setTypeface(tf);

        FrameLayout button = (FrameLayout) layoutView.findViewById(R.id.ivBackButton);

        // When the layout has no ivBackButton view, no back listener is attached and the title
        // styling still applies.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getAct().onBackPressed();
                }
            });
        }
    }

    /**
     * Fetched from the activity's promo content on each call instead of being cached in the
     * fragment.
     */
    private Landings getLandings() { return getAct().getPromoContent().getLandings(); }

    @Override
    public String getScreenName() {
        return "FLandingList";
    }

    /**
     * Returns the same name as getScreenName, so screen tracking and logging share one label.
     */
    @Override
    protected String getLogName() {
        return "FLandingList";
    }
}
