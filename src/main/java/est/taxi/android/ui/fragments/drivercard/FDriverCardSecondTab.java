/*
 * Shows one line of text: a fixed label followed by the account phone from
 * App.instance.getAuthClient().getPhone(true).
 */
package est.taxi.android.ui.fragments.drivercard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.ui.fragments.BaseFragment;

/**
 * Profile tab 2: the phone of the account.
 */
public class FDriverCardSecondTab extends BaseFragment {

    public static FDriverCardSecondTab newInstance() {
        return new FDriverCardSecondTab();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The text-page layout is inflated directly rather than through inflateWithMenu; the value
        // is read once, at view creation.
        View v = inflater.inflate(R.layout.f_page_text, container, false);
        ((TextView) v.findViewById(R.id.tvText)).setText("Телефон: " + App.instance.getAuthClient().getPhone(true));
        return v;
    }

    @Override
    public String getScreenName() {
        return "FDriverCardPhone";
    }
}
