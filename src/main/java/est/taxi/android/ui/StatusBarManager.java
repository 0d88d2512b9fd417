/*
 * Switches the window between a translucent or transparent status bar, with the content drawn
 * under it, and the normal opaque bar. Chosen by API level and by a device check. When
 * transparency is on, it pads the bottom of the content view by the height that insetProvider
 * gives for the navigation bar. Registered TransparencyListener objects are told after each apply
 * or reset. All of this is skipped below KitKat.
 */
package est.taxi.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class StatusBarManager {

  public interface TransparencyListener {
    void onTransparencyEnabled();

    void onTransparencyDisabled();
  }


  private enum StatusBarTransparencyState {
    ENABLED, DISABLED
  }

  /**
   * Read lazily on the first applyTranslucentStatusBar. Zero means not yet read, so a zero result
   * is read again next time.
   */
  public int cachedStatusBarHeight = 0;

  private final Context context;
  private final Window window;
  private final View contentView;
  private final ScreenMetrics insetProvider;

  /**
   * Created on the first addListener, so it stays null until then.
   */
  private List<TransparencyListener> listeners;

  public StatusBarManager(Context context, Window window, View contentView, ScreenMetrics insetProvider) {
    this.context = context;
    this.window = window;
    this.contentView = contentView;
    this.insetProvider = insetProvider;
  }


  public void addListener(TransparencyListener l) {
    if (this.listeners == null) {
      this.listeners = new ArrayList<>();
    }
    this.listeners.add(l);
  }


  public void removeListener(TransparencyListener l) {
    if (this.listeners != null) {
      // Removes only the first entry equal to l; a listener added twice stays once.
      int index = this.listeners.indexOf(l);
      if (index >= 0) {
        this.listeners.remove(index);
      }
    }
  }


  public void applyTranslucentStatusBar() {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

      if (cachedStatusBarHeight == 0) {
        cachedStatusBarHeight = getStatusBarHeight();
      }

      // The navigation bar is made translucent on every path.
      this.window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
              WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

      // Lollipop and later, unless restricted, lay the content out under a transparent status bar
      // drawn by the window. Otherwise the translucent status flag is used.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && supportsDrawUnderStatusBar()) {
        this.window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        this.window.setStatusBarColor(Color.TRANSPARENT);
      } else {
        this.window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      }
      // Bottom padding comes first, so listeners see the final layout.
      this.applyBottomPadding();
      this.notifyTransparencyEnabled();
    }
  }


  public void resetStatusBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // Clears the translucent-status and no-limits flags. On Lollipop and later, the
      // layout-stable flag replaces the fullscreen-layout flag. All padding is set to zero.
      this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      this.window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && supportsDrawUnderStatusBar()) {
        this.window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      }
      this.contentView.setPadding(0, 0, 0, 0);
      this.notifyTransparencyDisabled();
    }
  }


  /**
   * color is a colour resource id, resolved through the context. The bar is reset first, so a
   * translucent state does not hide the colour.
   */
  public void setStatusBarColor(int color) {
    this.resetStatusBar();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.setStatusBarColor(context.getResources().getColor(color));
    }
  }


  private void notifyTransparencyEnabled() {
    this.notifyListeners(StatusBarTransparencyState.ENABLED);
  }


  private void notifyTransparencyDisabled() {
    this.notifyListeners(StatusBarTransparencyState.DISABLED);
  }


  private void notifyListeners(StatusBarTransparencyState type) {
    if (this.listeners != null) {
      // The count is taken once before the loop. Null entries are skipped.
      for (int i = 0, count = this.listeners.size(); i < count; i++) {
        TransparencyListener l = this.listeners.get(i);
        if (l != null) {
          if (type == StatusBarTransparencyState.ENABLED) {
            l.onTransparencyEnabled();
          } else if (type == StatusBarTransparencyState.DISABLED) {
            l.onTransparencyDisabled();
          }
        }
      }
    }
  }


  public int getStatusBarHeight() {

    int result = 0;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

      // Looks up the platform's own status_bar_height dimension. It returns 0 below KitKat or when
      // the resource is missing.
      int resourceId = this.context.getResources().getIdentifier("status_bar_height", "dimen", "android");

      if (resourceId > 0) {
        result = this.context.getResources().getDimensionPixelSize(resourceId);
      }
    }

    return result;
  }


  private void applyBottomPadding() {
    // Padding is applied only when insetProvider reports a navigation bar. Otherwise the existing
    // padding is left as it is.
    if (this.insetProvider.hasNavigationBar()) {
      applyBottomInset();
    }
  }


  private void applyBottomInset() {
    int bottomInset = this.insetProvider.getNavigationBarHeight();
    this.contentView.setPadding(0, 0, 0, bottomInset);
  }


  private boolean supportsDrawUnderStatusBar() {
    boolean drawUnderStatusBarRestricted = false;
    String manufacturer = Build.MANUFACTURER;
    // On Marshmallow and later this is always true. Below that, only a device whose manufacturer
    // equals the hard-coded string is refused.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      //none
    } else if (manufacturer.equals("HUAWEI")) {
      drawUnderStatusBarRestricted = true;
    }
    return !drawUnderStatusBarRestricted;
  }
}
