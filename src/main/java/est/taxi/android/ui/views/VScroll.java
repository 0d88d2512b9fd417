/*
 * A vertical scroll view that does not take over a gesture while its summed horizontal travel
 * exceeds its vertical travel, leaving that gesture to its children.
 */
package est.taxi.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VScroll extends ScrollView {

    private float lastX;
    private float lastY;
    private float totalDx;
    private float totalDy;

    public VScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VScroll(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Totals restart at each touch down so only the current gesture counts.
                totalDy = 0;
                totalDx = 0;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // accumulate the distance travelled on each axis
                float currentX = ev.getX();
                float currentY = ev.getY();
                totalDx += Math.abs(currentX - lastX);
                totalDy += Math.abs(currentY - lastY);
                lastX = currentX;
                lastY = currentY;

                // a mostly horizontal gesture is not intercepted
                if (totalDx > totalDy) {
                    return false;
                }
                break;
        }
        // Vertical-dominant moves, ties and all other actions get the normal ScrollView decision.
        // For example, moves of (5,2) and then (4,8) first return false, then totals of 9 and 10
        // defer to ScrollView.
        return super.onInterceptTouchEvent(ev);
    }
}
