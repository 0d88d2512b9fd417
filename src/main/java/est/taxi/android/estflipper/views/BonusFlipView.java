/*
 * Gives a ten-step flip digit its top and bottom half images and keeps the base upward step, so
 * flipping from 6 to 2 shows 6-7-8-9-0-1-2.
 */
package est.taxi.android.estflipper.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;

import est.taxi.android.R;

/**
 * Анимация вывода для счётчика бонусов.
 */
public class BonusFlipView extends FlipView {

    /**
     * Static, so the base constructor can read it through the getter before this constructor body
     * runs; its length must equal bottomImages or inflation fails.
     */
    protected static int[] topImages =
        {R.drawable.b0_1,R.drawable.b1_1,R.drawable.b2_1,R.drawable.b3_1,R.drawable.b4_1,R.drawable.b5_1,
            R.drawable.b6_1,R.drawable.b7_1,R.drawable.b8_1,R.drawable.b9_1};
    protected static int[] bottomImages =
        {R.drawable.b0_2,R.drawable.b1_2,R.drawable.b2_2,R.drawable.b3_2,R.drawable.b4_2,R.drawable.b5_2,
            R.drawable.b6_2,R.drawable.b7_2,R.drawable.b8_2,R.drawable.b9_2};

    public BonusFlipView(Context context, AttributeSet attrs) throws InflateException {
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
    protected void applyConnectors() {
        // Sets image content rather than background; the base constructor calls this last, after
        // the starting digit is shown.
        connectorLeft.setImageResource(R.drawable.bconnector_dummy_right);
        connectorRight.setImageResource(R.drawable.bconnector_dummy_left);
    }

    @Override
    protected void applyBackground() {

    }

}
