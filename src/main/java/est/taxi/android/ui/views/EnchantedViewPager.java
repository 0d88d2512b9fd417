/*
 * Each constructor installs the same page transformer, which scales and fades every page linearly
 * with its offset from the centre. The offset is capped at one page width, so pages farther away
 * look the same as the direct neighbours.
 */
package est.taxi.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

// A ViewPager of cards: the card in the middle is shown whole, its neighbours scaled down and faded
public class EnchantedViewPager extends ViewPager {
    private static final float SIDE_SCALE = 0.9f;
    private static final float SIDE_ALPHA = 0.5f;

    public EnchantedViewPager(Context context) {
        super(context);
        init();
    }

    public EnchantedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Worked values: position 0 gives scale 1 and alpha 1, position ±0.5 gives scale
                // 0.95 and alpha 0.75, and ±1 or beyond gives 0.9 and 0.5.
                float distance = Math.min(1f, Math.abs(position));
                float scale = 1f - (1f - SIDE_SCALE) * distance;
                page.setScaleX(scale);
                page.setScaleY(scale);
                page.setAlpha(1f - (1f - SIDE_ALPHA) * distance);
            }
        });
    }
}
