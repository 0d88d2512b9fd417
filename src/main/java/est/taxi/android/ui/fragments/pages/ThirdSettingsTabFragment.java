/*
 * Shows one line of text: a fixed label followed by the interface language from
 * App.instance.preferences, read once when the view is created.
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
 * Settings tab 3: the interface language.
 */
public class ThirdSettingsTabFragment extends BaseFragment {

    public static ThirdSettingsTabFragment newInstance() {
        return new ThirdSettingsTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // String concatenation turns a null language into the text "null".
        View v = inflater.inflate(R.layout.f_page_text, container, false);
        ((TextView) v.findViewById(R.id.tvText)).setText("Язык: " + App.instance.preferences.getInterfaceLanguage());
        return v;
    }

    @Override
    public String getScreenName() {
        return "FSettingsLanguage";
    }
}
