/*
 * Gives a ten-step flip digit its images, the bg background and connector backgrounds, keeping the
 * base upward step, so flipping from 8 to 1 shows 8-9-0-1.
 */
package est.taxi.android.estflipper.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;

import est.taxi.android.R;

/**
 * Анимация вывода для счётчика бонусов.
 */
public class WhiteDigitFlipView extends FlipView {

    /**
     * Index i is shown as the top half when digit i is set and must line up with bottomImages; the
     * base constructor throws InflateException if the two lengths differ.
     */
    protected static int[] topImages =
        {R.drawable.d0_1,R.drawable.d1_1,R.drawable.d2_1,R.drawable.d3_1,R.drawable.d4_1,
            R.drawable.d5_1,R.drawable.d6_1,R.drawable.d7_1,R.drawable.d8_1,R.drawable.d9_1};
    protected static int[] bottomImages =
        {R.drawable.d0_2,R.drawable.d1_2,R.drawable.d2_2,R.drawable.d3_2,R.drawable.d4_2,
            R.drawable.d5_2,R.drawable.d6_2,R.drawable.d7_2,R.drawable.d8_2,R.drawable.d9_2};

    public WhiteDigitFlipView(Context context, AttributeSet attrs) throws InflateException {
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
    protected void applyBackground() {
        // Called from the base constructor, before the digit images are assigned.
        mainLayout.setBackgroundResource(R.drawable.bg);
    }

    @Override
    protected void applyConnectors() {
        connectorLeft.setBackgroundResource(R.drawable.connector_dummy_right);
        connectorRight.setBackgroundResource(R.drawable.connector_dummy_left);
    }

}
