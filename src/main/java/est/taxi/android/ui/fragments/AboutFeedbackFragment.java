/*
 * Shows a feedback screen with two buttons. The rate button opens this app's page in the Play
 * Store. It tries the market: scheme first and falls back to the web page when no installed app
 * handles that scheme. The comment button hands off to the host activity's showFeedback. All four
 * text views share one regular typeface from the activity's font storage.
 */
package est.taxi.android.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.utils.fonts.FontStorage;

public class AboutFeedbackFragment extends BaseSearchFragment {
    TextView rateButtonText;
    TextView commentButtonText;
    TextView rateTipText;
    TextView commentTipText;
    FrameLayout rateButton;
    FrameLayout commentButton;

    public static AboutFeedbackFragment newInstance() {
        return new AboutFeedbackFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_about_feedback, container, false);

        // The typeface is looked up once and applied below to the two button labels and the two
        // tip texts.
        Typeface tfRegular = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProRegular);

        rateButtonText = (TextView) v.findViewById(R.id.rateButtonText);
        commentButtonText = (TextView) v.findViewById(R.id.commentButtonText);
        rateTipText = (TextView) v.findViewById(R.id.rateTipText);
        commentTipText = (TextView) v.findViewById(R.id.commentTipText);
        rateButton = (FrameLayout) v.findViewById(R.id.rateButton);
        commentButton = (FrameLayout) v.findViewById(R.id.commentButton);

        rateButtonText.setTypeface(tfRegular);
        commentButtonText.setTypeface(tfRegular);
        rateTipText.setTypeface(tfRegular);
        commentTipText.setTypeface(tfRegular);

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAct().showFeedback();
            }
        });

        return v;
    }

    /**
     * If no installed app handles the market: URI, startActivity throws ActivityNotFoundException.
     * The catch then opens the same listing through the https store page, so the user still lands
     * on the app page in a browser.
     */
    public void openStore(){
        try {
            startActivity(buildStoreIntent("market://details"));
        } catch (ActivityNotFoundException anfe) {
            startActivity(buildStoreIntent("https://play.google.com/store/apps/details"));
        }
    }
    /**
     * Get the Intent to open the App page in Google Play Store
     * @param marketUrl Market URL to be used with {@link android.net.Uri#parse(String)}
     * @return Intent for viewing specified market page for the App
     */
    private Intent buildStoreIntent(String marketUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", marketUrl, getAct().getPackageName())));
        // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
        // MULTIPLE_TASK together with NEW_DOCUMENT opens it as its own document task instead of
        // inside this app's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return intent;
    }

    /**
     * Opts this screen out of the side menu, as reported to the base fragment.
     */
    @Override
    public boolean isSideMenuEnabled() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "FAboutFeedback";
    }
}
