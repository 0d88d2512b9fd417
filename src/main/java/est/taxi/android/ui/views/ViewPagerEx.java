/*
 * A ViewPager that mirrors VScroll: while a gesture's summed vertical travel exceeds its
 * horizontal travel it is left uncaptured, so vertical gestures reach the pages' content.
 */
package est.taxi.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerEx extends ViewPager {
    public static boolean swipeEnabled;

    private float lastX;
    private float lastY;
    private float totalDx;
    private float totalDy;

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each touch down resets the running totals for the new gesture.
                totalDy = 0;
                totalDx = 0;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float currentX = ev.getX();
                float currentY = ev.getY();
                totalDx += Math.abs(currentX - lastX);
                totalDy += Math.abs(currentY - lastY);
                lastX = currentX;
                lastY = currentY;
                // Equal totals, as on a first move with no travel, still go to ViewPager's own
                // check.
                if (totalDx < totalDy) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
