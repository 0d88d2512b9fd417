/*
 * Shows a duration as four flip digits, two for hours and two for minutes, and scales the whole
 * layout to fit the space its parent offers. The constructor inflates the child layout, hides the
 * hour and minute labels when asked, and keeps the four FlipView digits. setTime turns
 * milliseconds into hour and minute values and flips each digit. The scale worked out in onMeasure
 * is what draw applies to the canvas.
 */
package est.taxi.android.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import est.taxi.android.R;
import est.taxi.android.estflipper.views.FlipView;
import est.taxi.android.log.Logger;

public class FlipTimer extends LinearLayout {
    /**
     * Ratio of offered space to the size measured inside the fixed box; it starts at 1, so drawing
     * is unscaled until the first measure.
     */
    private float scale = 1;

    private FlipView[] digits;

    public FlipTimer(Context context, AttributeSet attrs) throws InflateException {
        super(context, attrs);
        digits = new FlipView[4];


        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.v_flip_timer, this, true);

        // Collects each attribute's resource id in the same order as attrs, so TypedArray index i
        // lines up with attribute name i in the loop below.
        int[] a = new int[attrs.getAttributeCount()];
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            a[i] = attrs.getAttributeNameResource(i);
        }

        final TypedArray ta = context.obtainStyledAttributes(attrs, a, 0, 0);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if (name != null) {
                if (name.equals("label")) {
                    // Defaults to visible; only an explicit false hides both labels.
                    boolean isVisibleLabel = ta.getBoolean(i, true);
                    if (!isVisibleLabel) {
                        findViewById(R.id.hourLabel).setVisibility(GONE);
                        findViewById(R.id.minLabel).setVisibility(GONE);
                    }
                }
            }
        }
        ta.recycle();
        // A layout with will-not-draw set can skip its own draw method, and the canvas scaling
        // below would then never happen.
        this.setWillNotDraw(false);

        // From setTime's use, digits 0 and 1 show minutes and digits 2 and 3 show hours.
        digits[0] = (FlipView) findViewById(R.id.digit0);
        digits[1] = (FlipView) findViewById(R.id.digit1);
        digits[2] = (FlipView) findViewById(R.id.digit2);
        digits[3] = (FlipView) findViewById(R.id.digit3);
    }

    public void setTime(long value) {
        // Value is in milliseconds: 5,400,000 gives hour 1 and min 30, so digits[1] flips to 3 and
        // digits[3] to 0. Hours are not wrapped at 24.
        int hour = (int) (value / 3600000);
        int min = (int) ((value / (1000 * 60)) % 60);
        Logger.debug("FlipTimer", "set time to - " + min);

        digits[0].reset();
        digits[0].flipTo(min);
        digits[1].reset();
        digits[1].flipTo(min / 10);

        digits[2].reset();
        digits[2].flipTo(hour);
        digits[3].reset();
        digits[3].flipTo(hour / 10);

    }

    @Override
    public void draw(Canvas canvas) {
        canvas.scale(scale, scale);
        super.draw(canvas);
    }

    @Override
    protected void onMeasure(int maxWidth, int maxHeight) {
        super.onMeasure(maxWidth, maxHeight);
        int finalHeight = getMeasuredHeight();
        int finalWidth = getMeasuredWidth();

        // measure again within a fixed bounding box, then scale that result to fit the available space
        super.onMeasure(MeasureSpec.makeMeasureSpec(302,
                        MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(419,
                        MeasureSpec.AT_MOST));

        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        // Example: offered 151x419 and content measured at 302x419 give scale min(0.5, 1) = 0.5,
        // so the view reports 151x209 and draw halves everything.
        scale = Math.min(finalWidth / (float) width, finalHeight / (float) height);


        setMeasuredDimension((int) (scale * getMeasuredWidth()), (int) (scale * getMeasuredHeight()));
    }

}
