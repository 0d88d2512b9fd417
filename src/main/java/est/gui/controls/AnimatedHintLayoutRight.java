/*
 * Raises the hint and moves it right by mRightOffset pixels. Without an offsetRight attribute,
 * activateHint measures the offset so the hint, at the raised text size, ends at the layout's
 * right edge. Any negative offset is measured the same way before a move uses it.
 */
package est.gui.controls;

import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import est.taxi.android.R;

public class AnimatedHintLayoutRight extends AnimatedHintLayout {

    /**
     * Added to the EditText's left padding at the raised position; negative values, including the
     * unset sentinel, trigger calcRightOffset.
     */
    private int mRightOffset;

    public AnimatedHintLayoutRight(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AnimatedHintLayoutRight);
        mRightOffset = styledAttributes.getDimensionPixelOffset(R.styleable.AnimatedHintLayoutRight_offsetRight, NOT_DEFINED_IN_XML);
        if (mRightOffset == NOT_DEFINED_IN_XML) mRightOffset = NOT_DEFINED_IN_XML;
        styledAttributes.recycle();
    }

    @Override
    protected void activateHint() {
        // Measured before the superclass may jump the hint up, so that jump already uses it; this
        // runs in initHint's posted step, after setInitialPaddings.
        if (mRightOffset == NOT_DEFINED_IN_XML) calcRightOffset();
        super.activateHint();
    }

    // Offset that puts the end of the shrunken hint at the right edge of the layout.
    private void calcRightOffset() {
        // A copy of the hint's paint, set to the raised size, measures the text without changing
        // the hint's own size.
        TextPaint textPaint = new TextPaint(mHint.getPaint());
        textPaint.setTextSize(mTargetTextSizePx);
        int textLength = (int) textPaint.measureText(mHintText);
        int viewWidth = getWidth();
        int hintPadding = mHint.getPaddingLeft();
        // Example: width 600, text 120 wide at the raised size and left padding 16 give 464, so
        // the raised left padding is 16 + 464 = 480 and the text ends at 600.
        mRightOffset = viewWidth - textLength - hintPadding;
    }

    /**
     * Right offset of the hint from the edit text.
     *
     * @param unit  unit in which <b>offset</b> value is.
     * @param offset offset value in <b>unit</b> units.
     */
    public void setRightOffset(final int unit, final float offset) {
        // A negative result is later replaced by the measured offset.
        mRightOffset = (int) TypedValue.applyDimension(unit, offset, getResources().getDisplayMetrics());
    }


    @Override
    protected void setTargetPaddings() {
        if (mRightOffset < 0) {
            calcRightOffset();
        }
        mHint.setPadding(mInitialPaddingLeft + mRightOffset, 0, 0, mInitialPaddingBottom + mTopOffset);
    }

    @Override
    protected PropertyValuesHolder getAnimatorX() {
        int currentLeftPadding = mHint.getPaddingLeft();
        if (mRightOffset < 0) calcRightOffset();
        return PropertyValuesHolder.ofInt("paddingLeft", currentLeftPadding, mInitialPaddingLeft + mRightOffset);
    }
}
