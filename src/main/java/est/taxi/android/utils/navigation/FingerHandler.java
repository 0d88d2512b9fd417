/*
 * Frame layout that hands touches to a SwipeNavigationController when one is set. A down event in
 * the controller's edge strip is consumed before any child sees it, and the layout's own touch
 * handling is forwarded to the controller.
 */
package est.taxi.android.utils.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class FingerHandler extends FrameLayout {
    private Context context;
    private SwipeNavigationController swipeController;

    public FingerHandler(Context c, AttributeSet attrs) {
        super(c, attrs);
        setContext(c);
    }

    public FingerHandler(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        setContext(c);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeController != null) {
            // Consuming the down event here keeps it from the children, while later events of the
            // gesture still pass through super.dispatchTouchEvent.
            if (swipeController.isEdgeTouch(ev)) {
                return true;
            }

            return super.dispatchTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no controller, the normal FrameLayout handling applies.
        if (swipeController != null) {
            return swipeController.onTouch(event);
        }

        return super.onTouchEvent(event);
    }
}
