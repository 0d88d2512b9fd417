package est.taxi.android.ui.fragments;

/**
 * Base of the fragments shown as the screen content (settings pager and its tabs).
 */
public abstract class BaseContentFragment extends BaseFragment {
}
