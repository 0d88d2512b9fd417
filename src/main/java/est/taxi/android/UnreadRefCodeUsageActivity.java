/*
 * Hosts the referral-code slider in a single fragment container. createIntent builds a plain
 * explicit intent. onCreate adds ReferralCodeSliderFragment only when the container is empty, so
 * recreation reuses the restored fragment instead of stacking another.
 */
package est.taxi.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import est.taxi.android.ui.fragments.ReferralCodeSliderFragment;

public class UnreadRefCodeUsageActivity extends FragmentActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, UnreadRefCodeUsageActivity.class);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        final Intent intent = getIntent();
        // Extras fall back to an empty Bundle, so args is never null and the check below always
        // passes.
        final Bundle args = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        if (args != null) {
            final FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentById(R.id.fragment_container) == null) {
                final ReferralCodeSliderFragment result = ReferralCodeSliderFragment.newInstance();
                fm.beginTransaction()
                        .add(R.id.fragment_container, result)
                        .commit();
            }
        }
    }
}
