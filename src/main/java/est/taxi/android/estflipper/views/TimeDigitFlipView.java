/*
 * Supplies ten timer images, the tbg background and a downward step, so the digit counts 9 to 0
 * and wraps; two subclasses here inherit that step.
 */
package est.taxi.android.estflipper.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;

import est.taxi.android.R;

/**
 * Анимация вывода для счётчика времени ожидания машины.
 */
public class TimeDigitFlipView extends FlipView {

    protected static int[] topImages =
        {R.drawable.t0_1,R.drawable.t1_1,R.drawable.t2_1,R.drawable.t3_1,R.drawable.t4_1,
            R.drawable.t5_1,R.drawable.t6_1,R.drawable.t7_1,R.drawable.t8_1,R.drawable.t9_1};
    protected static int[] bottomImages =
        {R.drawable.t0_2,R.drawable.t1_2,R.drawable.t2_2,R.drawable.t3_2,R.drawable.t4_2,
            R.drawable.t5_2,R.drawable.t6_2,R.drawable.t7_2,R.drawable.t8_2,R.drawable.t9_2};

    public TimeDigitFlipView(Context context, AttributeSet attrs) throws InflateException {
        super(context, attrs);
    }

    @Override
    protected int[] getTopImages()
    {
        return topImages;
    }

    @Override
    protected int[] getBottomImages()
    {
        return bottomImages;
    }

    @Override
    protected int getNextIndex(int current) {
        // Returns current minus one, treating 0 as the array length so it wraps to the last index:
        // with ten images 0 gives 9, with six it gives 5, because the length comes from the
        // overridable getter.
        return ((current > 0) ? current : getTopImages().length) -1;
    }

    @Override
    protected void applyBackground() {
        // Called by the base constructor once mainLayout has been found.
        mainLayout.setBackgroundResource(R.drawable.tbg);

    }

    @Override
    protected void applyConnectors() {
        connectorLeft.setBackgroundResource(R.drawable.tconnector_dummy_right);
        connectorLeft.setBackgroundResource(R.drawable.tconnector_dummy_right);
    }

}
