/*
 * Builds the small-version timer digit: ten images, the stbg background, paired connectors and a
 * downward step, so a flip from 3 to 8 runs 3-2-1-0-9-8; the six-image small variant inherits
 * everything but the images.
 */
package est.taxi.android.estflipper.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;

import est.taxi.android.R;

/**
 * Анимация вывода для счётчика времени ожидания машины в маленькой вресии приложения.
 */
public class TimeDigitSmallFlipView extends FlipView {

    protected static int[] topImages =
        {R.drawable.st0_1,R.drawable.st1_1,R.drawable.st2_1,R.drawable.st3_1,R.drawable.st4_1,R.drawable.st5_1,
                R.drawable.st6_1,R.drawable.st7_1,R.drawable.st8_1,R.drawable.st9_1};

    protected static int[] bottomImages = 
        {R.drawable.st0_2,R.drawable.st1_2,R.drawable.st2_2,R.drawable.st3_2,R.drawable.st4_2,R.drawable.st5_2,
                R.drawable.st6_2,R.drawable.st7_2,R.drawable.st8_2,R.drawable.st9_2};
        
    public TimeDigitSmallFlipView(Context context, AttributeSet attrs) throws InflateException {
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
        // 0 maps to length minus one, any other value to one less; the length is read through the
        // getter, so a subclass with fewer images wraps to its own last index.
        return ((current > 0) ? current : getTopImages().length) -1;
    }

    @Override
    protected void applyBackground() {
        mainLayout.setBackgroundResource(R.drawable.stbg);
    }
    /**
     * Both connectors use backgrounds; the base constructor calls this after setDigit.
     */
    @Override
    protected void applyConnectors() {
        connectorRight.setBackgroundResource(R.drawable.stconnector_dummy_left);
        connectorLeft.setBackgroundResource(R.drawable.stconnector_dummy_right);
    }

}
