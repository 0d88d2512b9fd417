/*
 * A wheel picker that draws its center highlight, top and bottom shadows and background from one
 * of three drawable sets. The set is chosen by a position attribute read through the
 * processAttribute hook. initResourcesIfNecessary loads the set lazily, and both draw overrides
 * call it while their drawables are missing. The highlight is then sized around the middle item,
 * and the shadows are drawn as bands shadowSize pixels tall.
 */
package est.taxi.android.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import est.taxi.android.R;

import kankan.wheel.widget.WheelView;

public class TimeWheel extends WheelView {
    private Resources resources = getContext().getResources();
    private DisplayMetrics displayMetrics = resources.getDisplayMetrics();
    /**
     * Defaults to 60 dp in pixels for this display, e.g. 120 px at density 2; the shadow_size
     * attribute can replace it.
     */
    private int shadowSize = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics);

    private Drawable shadeDrawable;
    private Drawable shadowTopDrawable;
    private Drawable shadowBottomDrawable;

    /**
     * Stays 0 until an attribute sets it; 0 and any unknown value fall through to the middle
     * drawable set.
     */
    protected int position;

    public TimeWheel(Context context) {
        super(context);
        initData(context);
    }

    public TimeWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The attribute-based constructors turn on the inherited shadow flag here.
        drawShadows = true;
    }

    // position: 1 = center, 2 = left, 3 = right
    @Override
    protected void processAttribute(String name, TypedArray attribute, int attributeIndex) {
        if (name.equals("position")) {
            String value = attribute.getString(attributeIndex);
            if (value.equals("right"))  position = 3;
            else if (value.equals("left"))  position = 2;
            else if (value.equals("center"))  position = 1;
        }
        if (name.equals("shadow_size")) {
            // The 60 dp fallback applies when the attribute holds no dimension.
            shadowSize = attribute.getDimensionPixelSize(attributeIndex,
                    ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, (displayMetrics))));
        }
    }

    @Override
    protected void initResourcesIfNecessary() {
        // Each drawable is loaded only while null, so the set stays fixed after the first load
        // even if position changes later; the background is reapplied on every call.
        if (position == 2) {
            if (shadeDrawable == null) shadeDrawable = resources.getDrawable(R.drawable.bg_scroller_shade_left);
            if (shadowTopDrawable == null)
                shadowTopDrawable = resources.getDrawable(R.drawable.bg_scroller_shadow_top_left);
            if (shadowBottomDrawable == null)
                shadowBottomDrawable = resources.getDrawable(R.drawable.bg_scroller_shadow_bottom_left);
            setBackgroundResource(R.drawable.bg_scroller_left);
        }else if (position == 3) {
            if (shadeDrawable == null)
                shadeDrawable = resources.getDrawable(R.drawable.bg_scroller_shade_right);
            if (shadowTopDrawable == null)
                shadowTopDrawable = resources.getDrawable(R.drawable.bg_scroller_shadow_top_right);
            if (shadowBottomDrawable == null)
                shadowBottomDrawable = resources.getDrawable(R.drawable.bg_scroller_shadow_bottom_right);
            setBackgroundResource(R.drawable.bg_scroller_right);
        } else {
            if (shadeDrawable == null)
                shadeDrawable = resources.getDrawable(R.drawable.bg_scroller_shade_middle);
            if (shadowTopDrawable == null)
                shadowTopDrawable = resources.getDrawable(R.drawable.bg_scroller_shadow_top_middle);
            if (shadowBottomDrawable == null)
                shadowBottomDrawable = resources.getDrawable(R.drawable.bg_scroller_shadow_bottom_middle);
            setBackgroundResource(R.drawable.bg_scroller_middle);
        }
    }

    @Override
    protected void drawCenterRect(Canvas canvas) {
        if (shadeDrawable == null) initResourcesIfNecessary();
        Rect padding = new Rect();
        shadeDrawable.getPadding(padding);
        // The item height minus the bottom padding is halved with integer division before scaling
        // by 1.2. With height 300, item 50 and padding 10 this gives 150 - 24 = 126, and the shade
        // spans 126 to 186, that is 1.2 item heights.
        int offset = (getHeight() / 2) - (int)((1.2D * ((double) ((getItemHeight() - padding.bottom) / 2))));
        shadeDrawable.setBounds(0, offset, getWidth(), offset + (int)(getItemHeight() * 1.2D));
        shadeDrawable.draw(canvas);
    }

    @Override
    protected void drawShadows(Canvas canvas) {
        // A missing shadow drawable triggers the lazy load, which also sets the background.
        if (shadowTopDrawable == null || shadowBottomDrawable == null) initResourcesIfNecessary();
        shadowTopDrawable.setBounds(0, 0, getWidth(), shadowSize);
        shadowTopDrawable.draw(canvas);
        shadowBottomDrawable.setBounds(0, getHeight() - shadowSize, getWidth(), getHeight());
        shadowBottomDrawable.draw(canvas);
    }
}
