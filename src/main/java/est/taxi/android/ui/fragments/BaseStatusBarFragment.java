package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.view.View;

/**
 * Base fragment that clears the system UI flags and applies its status bar settings
 * once the view is created.
 */
abstract class BaseStatusBarFragment extends BaseFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clears the system UI flags first, then tints the status bar with this fragment's
        // background color.
        showSystemUi();
        getAct().getStatusBarManager().setStatusBarColor(getBackgroundColor());
    }

    /**
     * Clears all system UI visibility flags.
     */
    private void showSystemUi() {
        getAct().getWindow().getDecorView().setSystemUiVisibility(0);
    }
}
