/*
 * Shows one promo landing as a list. The landing id comes from the fragment arguments, the landing
 * is looked up in the activity's promo content, and its content feeds a LandingContentAdapter.
 * Tapping a row passes the landing id and the row position to the activity's
 * showLandingContentItem. The action bar shows the landing title, with a back button that pops the
 * back stack.
 */
package est.taxi.android.ui.fragments.promo.landings;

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
import est.taxi.android.models.promo.LandingContent;
import est.taxi.android.ui.fragments.BaseSearchFragment;

public class LandingContentFragment extends BaseSearchFragment {



    /**
     * Stores the id under "selected_landing_id", the key getSelectedId reads, so the id travels in
     * the arguments bundle rather than in a field.
     */
    public static LandingContentFragment newInstance(int landingId) {
        LandingContentFragment fragment = new LandingContentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("selected_landing_id", landingId);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateWithMenu(inflater, container, R.layout.f_landing_content);
        int selectedId = getSelectedId();
        // The id from the arguments is passed as the index to getLandingAt, so it has to be a
        // valid position in the promo content.
        Landing landing = getLanding(selectedId);

        setupActionBar(rootView, landing.getTitle());

        LandingContent landingListItems = landing.getContent();
        LandingContentAdapter adapter = new LandingContentAdapter(getAct(), landingListItems,
                getAct().getLightFont());

        ListView landingListView = (ListView) rootView.findViewById(R.id.lsvLandingContentItemList);
        landingListView.setAdapter(adapter);
        landingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectedId is captured from onCreateView, so each click reports the landing this
                // view was built for together with the tapped row position.
                getAct().showLandingContentItem(selectedId, position);
            }
        });

        return rootView;
    }

    /**
     * Styles the title as upper case, 16sp, hint color and light font. The back button is optional
     * in the layout; when it is absent no back handler is attached.
     */
    public void setupActionBar(View contentView, String title) {
        TextView titleView = (TextView) contentView.findViewById(R.id.actionBarTitle);
        titleView.setText(title);
        titleView.setAllCaps(true);
        titleView.setTextSize(16);
        titleView.setTextColor(getResources().getColor(R.color.color_text_hint));
        titleView.setTypeface(getAct().getLightFont());
        FrameLayout backButton = (FrameLayout) contentView.findViewById(R.id.ivBackButton);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getAct().popBackStack();
                }
            });
        }
    }

    private Landing getLanding(int position) {
        return getAct().getPromoContent().getLandingAt(position);
    }


    private int getSelectedId() {
        return getArgs().getInt("selected_landing_id");
    }



    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public String getScreenName() {
        return "FLandingContent";
    }


    @Override
    protected String getLogName() {
        return "FLandingContent";
    }
}
