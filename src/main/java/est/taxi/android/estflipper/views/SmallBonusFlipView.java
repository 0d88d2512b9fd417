/*
 * Gives a ten-step flip digit its small bonus images and makes it count downward, so a flip from 6
 * to 2 shows 6-5-4-3-2 instead of wrapping upward through 9 and 0.
 */
package est.taxi.android.estflipper.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;

import est.taxi.android.R;

/**
 * Анимация вывода для счётчика бонусов.
 */
public class SmallBonusFlipView extends FlipView {

    protected static int[] topImages =
        {R.drawable.s0_1,R.drawable.s1_1,R.drawable.s2_1,R.drawable.s3_1,R.drawable.s4_1,R.drawable.s5_1,
                R.drawable.s6_1,R.drawable.s7_1,R.drawable.s8_1,R.drawable.s9_1};
    protected static int[] bottomImages =
        {R.drawable.s0_2,R.drawable.s1_2,R.drawable.s2_2,R.drawable.s3_2,R.drawable.s4_2,R.drawable.s5_2,
                R.drawable.s6_2,R.drawable.s7_2,R.drawable.s8_2,R.drawable.s9_2};

    public SmallBonusFlipView(Context context, AttributeSet attrs) throws InflateException {
        super(context, attrs);
    }

    @Override
    protected int getNextIndex(int current) {
        // Steps one index down and wraps 0 to the last index: with ten images, 4 gives 3 and 0
        // gives 9; the base flip repeats this step until the target is reached.
        return ((current > 0) ? current : getTopImages().length) -1;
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
    protected void applyConnectors() {
        connectorLeft.setBackgroundResource(R.drawable.sconnector_dummy_right);
        connectorRight.setBackgroundResource(R.drawable.sconnector_dummy_left);
    }

    /**
     * Left empty, so the inflated layout keeps its own background.
     */
    @Override
    protected void applyBackground() {

    }

}
