/*
 * Builds AspectFrameLayout directly from an attribute set holding the two ratios as strings, then
 * measures it with chosen MeasureSpecs. An EXACTLY side fixes the other one: width 320 at 16:9
 * gives 320 * 9 / 16 = 180, and height 90 at 4:3 gives 90 * 4 / 3 = 120. When both sides are
 * EXACTLY, the ratio is ignored.
 */
package est.gui.controls;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import est.taxi.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import est.taxi.android.HostRunner;
import org.robolectric.annotation.Config;

/** app:xRatio / app:yRatio: the free side follows the fixed one. */
@RunWith(HostRunner.class)
@Config(application = android.app.Application.class)
public class AspectFrameLayoutTest {

    /**
     * A fresh activity serves as the Context for each layout. The ratios are given as strings, as
     * in XML.
     */
    private AspectFrameLayout inflate(String x, String y) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.xRatio, x)
                .addAttribute(R.attr.yRatio, y)
                .build();
        return new AspectFrameLayout(activity, attrs);
    }

    @Test
    public void heightFollowsAnExactWidth() {
        AspectFrameLayout layout = inflate("16", "9");
        // AT_MOST leaves the height free, so it is taken from the width.
        layout.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(320, layout.getMeasuredWidth());
        assertEquals(180, layout.getMeasuredHeight());
    }

    @Test
    public void widthFollowsAnExactHeight() {
        AspectFrameLayout layout = inflate("4", "3");
        // An UNSPECIFIED width leaves the width free, so it follows the exact height.
        layout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(90, MeasureSpec.EXACTLY));
        assertEquals(120, layout.getMeasuredWidth());
        assertEquals(90, layout.getMeasuredHeight());
    }

    @Test
    public void bothSidesFixedKeepsThem() {
        AspectFrameLayout layout = inflate("16", "9");
        // A 200 by 200 square stays square even though 16:9 would give 112 or 355 for the free
        // side.
        layout.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        assertEquals(200, layout.getMeasuredWidth());
        assertEquals(200, layout.getMeasuredHeight());
    }
}
