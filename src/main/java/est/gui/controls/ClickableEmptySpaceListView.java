/*
 * Reports touches that land on no list row to a listener, while still passing every event to
 * normal ListView handling.
 */
package est.gui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Вызоб обрабатываем клики по пустому пространству
 */

public class ClickableEmptySpaceListView extends ListView {

    private OnNoItemClickListener noItemListener;

    public ClickableEmptySpaceListView(Context context) {
        super(context);
    }

    public ClickableEmptySpaceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickableEmptySpaceListView(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
            // The touch coordinates are scaled by the event's precision before the hit test.
            // pointToPosition returns -1 when no row contains the point, for example below the
            // last item.
            int position = pointToPosition((int) (event.getX() * event.getXPrecision()), (int) (event.getY() * event.getYPrecision()));
            if (position == -1) {
                // Only ACTION_DOWN fires the callback, so a drag across empty space notifies just
                // once.
                if (event.getAction() == MotionEvent.ACTION_DOWN && noItemListener != null) {
                    noItemListener.onNoItemClick();
                }
            }
        // The event is dispatched either way, so scrolling and row clicks keep working.
        return super.dispatchTouchEvent(event);
    }

    public void setOnNoItemClickListener(OnNoItemClickListener listener) {
        // Replaces any previous listener; null turns the callback off.
        noItemListener = listener;
    }

    public interface OnNoItemClickListener {
        void onNoItemClick();
    }
}
