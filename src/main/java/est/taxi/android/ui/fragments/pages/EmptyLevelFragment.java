/*
 * Shows a fixed message in the plain text-page layout. The fragment takes no arguments, and its
 * view has no menu because it is inflated directly rather than through inflateWithMenu.
 */
package est.taxi.android.ui.fragments.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.ui.fragments.BaseFragment;

/**
 * A referral level with nobody on it yet.
 */
public class EmptyLevelFragment extends BaseFragment {

    public static EmptyLevelFragment newInstance() {
        return new EmptyLevelFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's tvText view carries the whole content.
        View v = inflater.inflate(R.layout.f_page_text, container, false);
        ((TextView) v.findViewById(R.id.tvText)).setText("На этом уровне пока никого нет");
        return v;
    }

    @Override
    public String getScreenName() {
        return "FEmptyLevel";
    }
}
