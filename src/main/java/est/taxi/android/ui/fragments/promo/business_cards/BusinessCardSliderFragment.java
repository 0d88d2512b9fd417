/*
 * Shows one business card and lets the user share it. newInstance stores the card text, a parent
 * name and a BusinessCardType in the arguments. onCreateView puts the parent name in the action
 * bar, the type's title on the card and the text below it. The share button logs an analytics
 * event and then opens a system chooser with the card text.
 */
package est.taxi.android.ui.fragments.promo.business_cards;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.ui.fragments.BaseSearchFragment;
import est.taxi.android.utils.FireBaseAnalyticsSender;

/**
 * One business card with the referral data, and sharing it.
 */
public class BusinessCardSliderFragment extends BaseSearchFragment {

    /**
     * The type is stored as a Serializable and cast back to BusinessCardType in onCreateView.
     */
    public static BusinessCardSliderFragment newInstance(String data, String parentName, BusinessCardType type) {
        BusinessCardSliderFragment f = new BusinessCardSliderFragment();
        Bundle args = new Bundle();
        args.putString("data", data);
        args.putString("parentName", parentName);
        args.putSerializable("type", type);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateWithMenu(inflater, container, R.layout.f_business_card_slider);
        // Final so the click listener can read the same bundle when the button is pressed.
        final Bundle args = getArgs();
        BusinessCardType type = (BusinessCardType) args.getSerializable("type");
        ((TextView) v.findViewById(R.id.actionBarTitle)).setText(args.getString("parentName"));
        ((TextView) v.findViewById(R.id.tvCardTitle)).setText(type.getTitle());
        ((TextView) v.findViewById(R.id.tvCardData)).setText(args.getString("data"));
        v.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is logged before the chooser opens, so it counts taps on share and not
                // completed shares.
                App.instance.getAnalytics().logEvent(FireBaseAnalyticsSender.EventType.SHARE_BUSINESS_CARD);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, args.getString("data"));
                // The chooser uses the parent name as its title, and EXTRA_TEXT carries only the
                // card text, as plain text.
                startActivity(Intent.createChooser(intent, args.getString("parentName")));
            }
        });
        return v;
    }

    @Override
    public String getScreenName() {
        return "FBusinessCardSlider";
    }
}
