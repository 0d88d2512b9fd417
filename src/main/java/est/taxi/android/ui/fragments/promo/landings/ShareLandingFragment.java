/*
 * Shows a landing subject's title and description with a referral code and shares them as plain
 * text. The subject arrives as a Parcelable argument and may be null, in which case only the code
 * is shown and shared. The share text and chooser title are built at click time from the values
 * captured in onCreateView.
 */
package est.taxi.android.ui.fragments.promo.landings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.models.promo.LandingContentItemSubject;
import est.taxi.android.ui.fragments.BaseFragment;

/**
 * Shares one landing subject (title, description, link) together with the referral code.
 */
public class ShareLandingFragment extends BaseFragment {

    /**
     * Both values go into the arguments bundle so they are restored with the fragment.
     */
    public static ShareLandingFragment newInstance(LandingContentItemSubject subject, String referralCode) {
        ShareLandingFragment f = new ShareLandingFragment();
        Bundle args = new Bundle();
        args.putParcelable("subject", subject);
        args.putString("referralCode", referralCode);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_share_landing, container, false);
        final LandingContentItemSubject subject = getArgs().getParcelable("subject");
        final String code = getArgs().getString("referralCode");
        // Title and description views keep their layout text when there is no subject; the code is
        // set either way.
        if (subject != null) {
            ((TextView) v.findViewById(R.id.tvTitle)).setText(subject.getTitle());
            ((TextView) v.findViewById(R.id.tvDescription)).setText(subject.getDescription());
        }
        ((TextView) v.findViewById(R.id.tvCode)).setText(code);
        v.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a subject the text is description, newline, URL, newline, code, so
                // description D, URL U and code C give "D\nU\nC"; without a subject it is just C.
                StringBuilder text = new StringBuilder();
                if (subject != null) {
                    text.append(subject.getDescription()).append('\n').append(subject.getUrl()).append('\n');
                }
                text.append(code);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text.toString());
                // The chooser title falls back to the code when there is no subject.
                startActivity(Intent.createChooser(intent, subject != null ? subject.getTitle() : code));
            }
        });
        return v;
    }

    @Override
    public String getScreenName() {
        return "FShareLanding";
    }
}
