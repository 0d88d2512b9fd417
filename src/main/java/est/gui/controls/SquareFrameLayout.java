/*
 * Makes the frame square, with its side taken from the width, by passing the width spec as both
 * measure specs.
 */
package est.gui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Данный FrameLayout получает форму квадрата, причем его размер зависит от ширины
 */
public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        // The height spec is ignored. For example, an exact width of 200 gives 200 by 200 whatever
        // height is offered.
        super.onMeasure(wSpec, wSpec);
    }
}
