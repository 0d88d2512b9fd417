/*
 * Builds one page of a landing slider from a promo subject, looked up by an integer id kept in the
 * fragment arguments. onCreateView inflates the layout and fills in the title, the description,
 * the host part of the subject URL, a formatted crt value and an image, then fills a container
 * with social-network icons taken from the subject's tags. onResume rebuilds those icons on the
 * existing view. The container is cleared first, so repeated resumes do not stack duplicates.
 * Every lookup goes through getSubject, so the subject is read again from the activity's promo
 * content each time rather than kept in a field.
 */
package est.taxi.android.ui.fragments.promo.landings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.models.promo.LandingContentItemSubject;
import est.taxi.android.ui.fragments.BaseFragment;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class LandingContentSliderItemFragment extends BaseFragment {

    /**
     * Bundle key under which newInstance stores the subject id and getSubject reads it back.
     */
    private static final String KEY_SUBJECT_ID = "subject_id";

    /**
     * The id goes into the arguments Bundle rather than a field, so it is still available when the
     * framework recreates the fragment through its no-arg constructor.
     */
    public static LandingContentSliderItemFragment newInstance(int subjectId) {
        Bundle args = new Bundle();
        args.putInt(KEY_SUBJECT_ID, subjectId);
        LandingContentSliderItemFragment fragment = new LandingContentSliderItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.f_landing_content_item_slider_item, container, false);
        LandingContentItemSubject subject = getSubject();
        Typeface typeface = getAct().getRegularFont();

        TextView txvSliderTitle = layoutView.findViewById(R.id.txvSliderTitle);
        txvSliderTitle.setTypeface(typeface);
        txvSliderTitle.setText(subject.getTitle());
        TextView txvSliderDescription = layoutView.findViewById(R.id.txvSliderDescription);
        txvSliderDescription.setTypeface(typeface);
        txvSliderDescription.setText(subject.getDescription());
        TextView txvEstPromo = layoutView.findViewById(R.id.txvEstPromo);
        txvEstPromo.setTypeface(typeface);
        String host = extractHost(subject.getUrl());
        txvEstPromo.setText(host);
        TextView txvSliderCrt = layoutView.findViewById(R.id.txvSliderCrt);
        // crt is passed as the format argument of the landing_crt_percent string resource, so the
        // resource decides how the number is rendered.
        txvSliderCrt.setText(getString(R.string.landing_crt_percent, subject.getCrt()));
        txvSliderCrt.setTypeface(typeface);
        ImageView imvSliderImage = layoutView.findViewById(R.id.imvSliderImage);
        App.instance.getImageLoader().loadUnscaled(subject.getImageUrl(), imvSliderImage);
        // The same call runs again in onResume. It is safe to repeat because addSocialIcons clears
        // the container before adding icons.
        addSocialIcons(layoutView, subject);

        return layoutView;
    }

    /**
     * Returns only the host component of the URL. On MalformedURLException the stack trace is
     * printed and null is returned instead of throwing.
     */
    private String extractHost(String url) {
        try {
            URL urlObj  = new URL(url);
            return urlObj.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds one icon per recognised tag, in list order. Tags other than the four names in the
     * switch are skipped, and a repeated tag produces a repeated icon.
     */
    private void addSocialIcons(View layoutView, LandingContentItemSubject subject) {
        LinearLayout llSharedSocialNetworksContainer = layoutView.findViewById(R.id.llSharedSocialNetworksContainer);
        List<String> socialNetworks = subject.getTags();
        boolean hasSocialNets = socialNetworks.size() > 0;

        // With an empty tag list the container is left as it is, including any views it already
        // held.
        if (hasSocialNets) {

            // Clearing first keeps the call from onResume from appending a second set of icons
            // next to the ones added in onCreateView.
            llSharedSocialNetworksContainer.removeAllViews();
            for (String socialNet : socialNetworks) {
                switch (socialNet) {
                    case "vkontatke":
                        llSharedSocialNetworksContainer.addView(createSocialIcon("vkontatke"));
                        break;
                    case "twitter":
                        llSharedSocialNetworksContainer.addView(createSocialIcon("twitter"));
                        break;
                    case "odnoklassniki":
                        llSharedSocialNetworksContainer.addView(createSocialIcon("odnoklassniki"));
                        break;
                    case "facebook":
                        llSharedSocialNetworksContainer.addView(createSocialIcon("facebook"));
                        break;
                }
            }
        }
    }

    /**
     * Pairs the tag with its drawable. A name outside the switch would yield an ImageView with
     * layout params but no image, though addSocialIcons only passes the four handled names.
     */
    private View createSocialIcon(String socialNet) {
        ImageView innerImageView = new ImageView(getAct());
        innerImageView.setLayoutParams(createIconLayoutParams());
        switch (socialNet) {
            case "vkontatke":
                innerImageView.setImageResource(R.drawable.slider_shared_vkontakte_icon);
                break;
            case "odnoklassniki":
                innerImageView.setImageResource(R.drawable.slider_shared_odnoklassniki_icon);
                break;
            case "twitter":
                innerImageView.setImageResource(R.drawable.slider_shared_twitter_icon);
                break;
            case "facebook":
                innerImageView.setImageResource(R.drawable.slider_shared_facebook_icon);
                break;
        }
        return innerImageView;
    }

    private ViewGroup.LayoutParams createIconLayoutParams() {
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes left, top, right, bottom, so icons get 6dp left, 6dp top, 0dp right and
        // 5dp bottom, converted to pixels through dpToPx.
        imageParams.setMargins(getAct().dpToPx(6.0F), getAct().dpToPx(6.0F), getAct().dpToPx(0.0F), getAct().dpToPx(5.0F));
        return imageParams;
    }

    @Override
    public void onResume() {
        super.onResume();

        LandingContentItemSubject subject = getSubject();
        View currentView = getView();
        // getView is null when no view exists yet or it has been destroyed; in that case the icon
        // refresh is skipped.
        if (currentView != null) {
            addSocialIcons(currentView, subject);
        }
    }

    private LandingContentItemSubject getSubject() {
        Bundle args = getArguments();
        // Reads the id from getArguments when that Bundle exists, and otherwise falls back to the
        // base class's getArgs.
        int subjectId = args != null ? args.getInt(KEY_SUBJECT_ID) : getArgs().getInt(KEY_SUBJECT_ID);
        return getAct().getPromoContent().getSubjectById(subjectId);
    }

    @Override
    public String getScreenName() {
        return "FLandingContentItemSubject";
    }

}
