/*
 * Narrows the countdown timer digit to six images, so it cycles 5-4-3-2-1-0 and back to 5 using
 * the inherited downward step.
 */
package est.taxi.android.estflipper.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;

import est.taxi.android.R;

/**
 * Анимация вывода для счётчика времени ожидания машины.
 */
public class Time6DigitFlipView extends TimeDigitFlipView {
    /**
     * A new name rather than topImages because static fields are not overridden; only the getters
     * below make the base view use these arrays. With six entries, setDigit(8) shows index 2.
     */
    protected static int[] topImages2 =
            {R.drawable.t0_1,R.drawable.t1_1,R.drawable.t2_1,R.drawable.t3_1,R.drawable.t4_1,R.drawable.t5_1};
    protected static int[] bottomImages2 =
            {R.drawable.t0_2,R.drawable.t1_2,R.drawable.t2_2,R.drawable.t3_2,R.drawable.t4_2,R.drawable.t5_2};

    public Time6DigitFlipView(Context context, AttributeSet attrs) throws InflateException {
        super(context, attrs);
    }

    @Override
    protected int[] getTopImages()
    {
        return topImages2;
    }

    @Override
    protected int[] getBottomImages()
    {
        return bottomImages2;
    }
}
