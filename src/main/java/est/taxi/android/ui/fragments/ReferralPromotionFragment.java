/*
 * Hosts the list of promo landings as a child fragment inside its own layout; newInstance puts the
 * referral URL and code into the arguments.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import est.taxi.android.R;
import est.taxi.android.ui.fragments.promo.landings.LandingListFragment;

/**
 * "Promotion" tab of the referral network: the promo landings ("Promotions") the user can share
 * to attract people with the referral code.
 */
public class ReferralPromotionFragment extends BaseSearchFragment {

    public static ReferralPromotionFragment newInstance(String refCodeURL, String refCode) {
        ReferralPromotionFragment fragment = new ReferralPromotionFragment();
        Bundle args = new Bundle();
        args.putString("refcodeURL", refCodeURL);
        args.putString("refcode", refCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_referral_promotion, container, false);
        // The child fragment manager restores its children when the fragment is recreated, so the
        // landing list is added only while the container is still empty; without this check each
        // recreation would stack another list on top.
        if (getChildFragmentManager().findFragmentById(R.id.flPromotionContent) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.flPromotionContent, LandingListFragment.newInstance())
                    .commit();
        }
        return rootView;
    }

    @Override
    public String getScreenName() {
        return "FReferralPromotion";
    }
}
