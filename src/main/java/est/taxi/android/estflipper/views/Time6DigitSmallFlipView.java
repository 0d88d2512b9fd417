/*
 * Narrows the small timer digit to six images, keeping the inherited downward step, stbg
 * background and connectors, so 0 flips to 5.
 */
package est.taxi.android.estflipper.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;

import est.taxi.android.R;

/**
 * Анимация вывода для счётчика времени ожидания машины в маленькой верске приложения
 */
public class Time6DigitSmallFlipView extends TimeDigitSmallFlipView {
    /**
     * Read only through the overridden getters; the base view reduces every requested digit modulo
     * this length, so flipTo(7) from 0 stops at 1 after stepping 0-5-4-3-2-1.
     */
    protected static int[] topImages3 =
            {R.drawable.st0_1,R.drawable.st1_1,R.drawable.st2_1,R.drawable.st3_1,R.drawable.st4_1,R.drawable.st5_1};
    protected static int[] bottomImages3 =
            {R.drawable.st0_2,R.drawable.st1_2,R.drawable.st2_2,R.drawable.st3_2,R.drawable.st4_2,R.drawable.st5_2};

    public Time6DigitSmallFlipView(Context context, AttributeSet attrs) throws InflateException {
        super(context, attrs);
    }

    @Override
    protected int[] getTopImages()
    {
        return topImages3;
    }

    @Override
    protected int[] getBottomImages()
    {
        return bottomImages3;
    }
}
