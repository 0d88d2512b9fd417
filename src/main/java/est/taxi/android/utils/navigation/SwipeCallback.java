/*
 * Called by the swipe controller when the animated view reaches menuWidth.
 */
package est.taxi.android.utils.navigation;

interface SwipeCallback {
    void onSwipeComplete();
}
