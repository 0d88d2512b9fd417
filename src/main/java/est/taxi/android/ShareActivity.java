/*
 * Shows a share landing screen for a referral code. createIntent packs a subject id and the code
 * into extras. onCreate looks up that subject in the promo content of the app's current activity
 * and adds a ShareLandingFragment for it. An Odnoklassniki client is created per activity instance
 * from string resources and exposed through getOkClient. Activity results are forwarded by hand to
 * the social-network fragment found by tag and to the fragment in the container.
 */
package est.taxi.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import est.taxi.android.models.promo.LandingContentItemSubject;
import est.taxi.android.ui.fragments.promo.landings.ShareLandingFragment;

import ru.ok.android.sdk.Odnoklassniki;

public class ShareActivity extends FragmentActivity {

    protected Odnoklassniki okClient;
    public Odnoklassniki getOkClient() {
        return okClient;
    }

    public static Intent createIntent(Context context, int subject, String referralCode)
    {
        Intent intent = new Intent(context, ShareActivity.class);
        // The referral code travels under the "title" key. onCreate reads both keys back, and
        // subject defaults to 0 when absent.
        intent.putExtra("selected_subject", subject);
        intent.putExtra("title", referralCode);
        return intent;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest extras; the fragment
        // built in onCreate is not rebuilt.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        okClient = Odnoklassniki.createInstance(this, getString(R.string.ok_app_id), getString(R.string.ok_app_key));

        final Intent intent = getIntent();
        final int subject = intent.getIntExtra("selected_subject", 0);
        final String referralCode = intent.getStringExtra("title");
        final LandingContentItemSubject item = getAppActivity().getPromoContent().getSubjectById(subject);
        // Adds the fragment only without saved state, because after recreation the fragment
        // manager restores the existing one and a second add would duplicate it.
        if (savedInstanceState == null) getSupportFragmentManager().beginTransaction()
                .add(R.id.container, ShareLandingFragment.newInstance(
                        item,
                        referralCode
                ))
                .commit();
    }

    private Act getAppActivity() {
        return App.instance.getCurrentActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Forwards the result to both possible receivers before calling super, since they are
        // looked up explicitly rather than relying on default dispatch.
        final Fragment networkIntegrationMain = getSupportFragmentManager().findFragmentByTag("SocialIntegrationMain.SOCIAL_NETWORK_TAG");
        if (networkIntegrationMain != null)
            networkIntegrationMain.onActivityResult(requestCode, resultCode, data);

        final Fragment shareFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (shareFragment != null)
            shareFragment.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK to the caller, whatever happened on the screen.
        setResult(RESULT_OK);
        finish();
    }
}
