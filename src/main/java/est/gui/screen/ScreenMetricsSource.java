package est.gui.screen;

/**
 * Facts about the device screen that layouts depend on.
 */
public interface ScreenMetricsSource {

    int getNavigationBarHeight();

    boolean hasNavigationBar();

    boolean isPortrait();
}
