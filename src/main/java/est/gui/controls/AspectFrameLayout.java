/*
 * Keeps the frame in an xRatio:yRatio shape: when one side is fixed and the other is free, the
 * free side is computed from the fixed one. The ratios come from XML attributes or the setters,
 * and both default to 1, which gives a square.
 */
package est.gui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import est.taxi.android.R;

public class AspectFrameLayout extends FrameLayout {


    /**
     * Width part of the ratio; when height is the fixed side, width = height / yRatio * xRatio.
     */
    private int xRatio = 1;
    private int yRatio = 1;


    public AspectFrameLayout(Context context) {
        super(context);
        loadAttributes(context, null, 0);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }


    public int getXRatio() {
        return this.xRatio;
    }

    /**
     * New ratios take effect at the next measure pass; the setter does not request one.
     */
    public void setXRatio(int xRatio) {
        this.xRatio = xRatio;
    }

    public int getYRatio() {
        return this.yRatio;
    }

    public void setYRatio(int yRatio) {
        this.yRatio = yRatio;
    }

    /**
     * A missing xRatio or yRatio attribute leaves that side at 1; recycle in finally releases the
     * TypedArray even if a read throws.
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AspectFrameLayout,
                0, 0
        );

        try {
            this.xRatio = a.getInt(R.styleable.AspectFrameLayout_xRatio, 1);
            this.yRatio = a.getInt(R.styleable.AspectFrameLayout_yRatio, 1);
        } finally {
            a.recycle();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Exact width with a free height: e.g. width 1600 at 16:9 gives height 1600 / 16 * 9 =
        // 900. The math is done in double and truncated.
        if (widthMode == MeasureSpec.EXACTLY && (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED)) {
            this.setMeasuredDimension(width, (int) ((width / (double) xRatio) * (double) yRatio));
        } else if (heightMode == MeasureSpec.EXACTLY && (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED)) {
            this.setMeasuredDimension((int) ((height / (double) yRatio) * (double) xRatio), height);
        } else {
            super.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
