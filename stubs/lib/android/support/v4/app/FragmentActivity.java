// Stand-in for the old support library's FragmentActivity: only named by Glide 3.7.0's Glide.with(...) overloads,
// which javac must resolve; the app itself uses androidx.
package android.support.v4.app;

/**
 * Empty, unlike the support library's FragmentActivity, which hosts fragments and offers
 * getSupportFragmentManager.
 */
public class FragmentActivity extends android.app.Activity {
}
