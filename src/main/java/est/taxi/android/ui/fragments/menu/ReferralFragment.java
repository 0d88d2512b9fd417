package est.taxi.android.ui.fragments.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.ui.fragments.BaseSearchFragment;

/**
 * Menu "referral" before the passenger has a code of his own: the referral program and the way to log in.
 */
public class ReferralFragment extends BaseSearchFragment {

    public static ReferralFragment newInstance() {
        return new ReferralFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateWithMenu(inflater, container, R.layout.f_menu_referrals);
        ((TextView) v.findViewById(R.id.tvTitle)).setText(getTitle());
        String count = getCount();
        // Only null hides the counter. Any other string, the empty one included, is shown.
        if (count == null) {
            v.findViewById(R.id.tvCount).setVisibility(View.GONE);
        } else {
            ((TextView) v.findViewById(R.id.tvCount)).setText(count);
        }
        v.findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login from this screen always goes to the e-mail login.
                getAct().showEmailLogin();
            }
        });
        return v;
    }

    /**
     * Subclasses replace the title and the count. The title here reads "Invite friends".
     */
    protected String getTitle() {
        return "Пригласите друзей";
    }

    /** The number of people who came by the passenger's code, or null where the screen shows none. */
    protected String getCount() {
        return null;
    }

    @Override
    public String getScreenName() {
        return "FReferral";
    }
}
