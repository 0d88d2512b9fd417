/*
 * Shows one line of text: a fixed label followed by the map type from App.instance.preferences,
 * read once when the view is created.
 */
package est.taxi.android.ui.fragments.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.ui.fragments.BaseFragment;

/**
 * Settings tab 2: the map.
 */
public class SecondSettingsTabFragment extends BaseFragment {

    public static SecondSettingsTabFragment newInstance() {
        return new SecondSettingsTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // String concatenation turns a null map type into the text "null".
        View v = inflater.inflate(R.layout.f_page_text, container, false);
        ((TextView) v.findViewById(R.id.tvText)).setText("Тип карты: " + App.instance.preferences.getMapType());
        return v;
    }

    @Override
    public String getScreenName() {
        return "FSettingsMap";
    }
}
