/*
 * Reuses the countdown step of the timer digit but swaps in its own ten images, background and
 * connector images, so only the look differs from its parent.
 */
package est.taxi.android.estflipper.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;

import est.taxi.android.R;

/**
 * Анимация вывода для счётчика времени ожидания машины в маленькой версии приложения после заказа.
 */
public class TimeDigitForFoundFlipView extends TimeDigitFlipView {

    /**
     * Hides the parent's static topImages instead of overriding it, so the getter override below
     * is what the base view actually reads; its length must match bottomImages4.
     */
    protected static int[] topImages4 =
        {R.drawable.sf0_1,R.drawable.sf1_1,R.drawable.sf2_1,R.drawable.sf3_1,R.drawable.sf4_1,R.drawable.sf5_1,
                R.drawable.sf6_1,R.drawable.sf7_1,R.drawable.sf8_1,R.drawable.sf9_1};
    protected static int[] bottomImages4 = 
        {R.drawable.sf0_2,R.drawable.sf1_2,R.drawable.sf2_2,R.drawable.sf3_2,R.drawable.sf4_2,R.drawable.sf5_2,
                R.drawable.sf6_2,R.drawable.sf7_2,R.drawable.sf8_2,R.drawable.sf9_2};

    public TimeDigitForFoundFlipView(Context context, AttributeSet attrs) throws InflateException {
        super(context, attrs);
    }

    @Override
    protected int[] getTopImages()
    {
        return topImages4;
    }

    @Override
    protected int[] getBottomImages()
    {
        return bottomImages4;
    }

    @Override
    protected void applyBackground() {
        mainLayout.setBackgroundResource(R.drawable.sfbg);
    }

    /**
     * Replaces the parent's connector setup entirely rather than adding to it.
     */
    @Override
    protected void applyConnectors() {
        connectorLeft.setBackgroundResource(R.drawable.sfconnector_dummy_right);
        connectorRight.setBackgroundResource(R.drawable.sfconnector_dummy_left);
    }
}
