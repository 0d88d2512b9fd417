package est.gui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * setSelected still changes this layout's own state; only propagation to children is dropped.
 */
public class LinearLayoutNotDispatchSet extends LinearLayout {
    public LinearLayoutNotDispatchSet(Context context) {
        super(context);
    }

    public LinearLayoutNotDispatchSet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Do nothing so the selected state is not passed to child views.
     */
    @Override
    public void dispatchSetSelected(boolean selected) {

    }

}
