/*
 * Forwards touch events that reach this frame's own onTouchEvent to a chosen target view, and
 * consumes them.
 */
package est.gui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class FrameLayoutTouchDelegate extends FrameLayout {

    View touchTarget = null;

    public FrameLayoutTouchDelegate(Context context) {
        super(context);
    }

    public FrameLayoutTouchDelegate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutTouchDelegate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FrameLayoutTouchDelegate(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setTouchTarget(View v) {
        touchTarget = v;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The target's return value is ignored and true is returned, so this frame keeps receiving
        // the rest of the gesture, such as move and up.
        if(touchTarget != null) {
            touchTarget.onTouchEvent(event);
            return true;
        }
        // With no target, the framework's onInterceptTouchEvent result is returned as the handled
        // flag.
        return super.onInterceptTouchEvent(event);
    }
}
