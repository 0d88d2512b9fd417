/*
 * Shows the home layout and routes the call-taxi button to the host activity.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import est.taxi.android.R;

/**
 * Home screen: a button that leads to the taxi order.
 */
public class HomeFragment extends BaseSearchFragment {

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated through the base fragment's inflateWithMenu, like the other
        // search-screen fragments.
        View v = inflateWithMenu(inflater, container, R.layout.f_home);
        v.findViewById(R.id.btnCallTaxi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity opens the taxi order.
                getAct().showCallTaxi();
            }
        });
        return v;
    }

    @Override
    public String getScreenName() {
        // Name this screen reports as its identity.
        return "FHome";
    }
}
