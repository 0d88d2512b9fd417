/*
 * Inflates the help layout through the inherited inflateWithMenu and takes no arguments.
 * getScreenName returns the fixed name "FHelp".
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import est.taxi.android.R;

/**
 * Help: how to order a taxi, with a back button.
 */
public class HelpFragment extends BaseSearchFragment {

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateWithMenu(inflater, container, R.layout.f_help);
    }

    @Override
    public String getScreenName() {
        return "FHelp";
    }
}
