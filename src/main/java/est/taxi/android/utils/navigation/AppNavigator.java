package est.taxi.android.utils.navigation;

import android.view.View;

import java.lang.ref.WeakReference;

// Keeps the view of the current screen that navigation works in (held weakly)
public final class AppNavigator {
    private static final AppNavigator INSTANCE = new AppNavigator();

    private WeakReference<View> registered = new WeakReference<>(null);

    private AppNavigator() {
    }

    public static AppNavigator getInstance() {
        return INSTANCE;
    }

    public void register(View view) {
        registered = new WeakReference<>(view);
    }
}
