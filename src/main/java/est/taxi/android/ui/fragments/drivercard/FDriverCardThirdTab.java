/*
 * Shows one line of text: a fixed label followed by getName() of the locale in
 * App.instance.config.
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
 * Profile tab 3: the taxi service of the account.
 */
public class FDriverCardThirdTab extends BaseFragment {

    public static FDriverCardThirdTab newInstance() {
        return new FDriverCardThirdTab();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The text is set once when the view is created, so it does not follow later config
        // changes until the view is rebuilt.
        View v = inflater.inflate(R.layout.f_page_text, container, false);
        ((TextView) v.findViewById(R.id.tvText)).setText("Служба такси: " + App.instance.config.getLocale().getName());
        return v;
    }

    @Override
    public String getScreenName() {
        return "FDriverCardTaxi";
    }
}
