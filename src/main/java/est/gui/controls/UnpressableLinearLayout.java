package est.gui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Данный layout переопределяет динамические эффекты для view
 */
public class UnpressableLinearLayout extends LinearLayout {

    public UnpressableLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Skipping super means neither this view nor its children get the pressed state from it.
     */
    @Override
    public void setPressed(boolean pressed) {
        // для этой View не будет работать выделение напр. Clickablespan
    }
}
