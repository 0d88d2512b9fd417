/*
 * Extends DrawerLayout to block touches while the drawer is nearly open. BaseActivity feeds it the
 * slide offset during drags, and the touch checks compare it with 0.95. The activity is found
 * through App.instance, which supplies the dp conversion and the content width.
 */
package est.taxi.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

import est.taxi.android.Act;
import est.taxi.android.App;

public class SideMenuDrawer extends DrawerLayout {

  /**
   * Fraction from 0 (closed) to 1 (open), last set by setSlideOffset.
   */
  float slideOffset = 0;

  public SideMenuDrawer(Context context) {
    super(context);
  }

  public SideMenuDrawer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SideMenuDrawer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {

    int x = (int) ev.getX();
    int trackingWidth = getAct().dpToPx(50);

    // Past 0.95 open, a touch left of the last 50 dp of the content width is intercepted. With
    // 1080 px content and 150 px tracking width, that is x < 930. Because onTouchEvent then
    // declines ACTION_DOWN there, this layout does not handle the gesture.
    if (slideOffset > 0.95 && x < getAct().getContentView().getWidth() - trackingWidth) {
      return true;
    }

    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    int x = (int) ev.getX();
    int trackingWidth = getAct().dpToPx(50);
    int action = androidx.core.view.MotionEventCompat.getActionMasked(ev);
    // Declining the down event makes the layout drop the rest of that gesture.
    if (slideOffset > 0.95 && action == MotionEvent.ACTION_DOWN && x < getAct().getContentView().getWidth() - trackingWidth) {
      return false;
    }

    return super.onTouchEvent(ev);
  }

  public void setSlideOffset(float slideOffset) {
    this.slideOffset = slideOffset;
  }

  private Act getAct() {
    return App.instance.getCurrentActivity();
  }
}
