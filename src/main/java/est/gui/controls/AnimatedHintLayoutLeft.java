/*
 * Raises the hint and shifts it left by mLeftOffset pixels, in both the instant and the animated
 * move. The offset defaults to 0dp, so without an offsetLeft attribute or a setLeftOffset call the
 * hint moves only vertically.
 */
package est.gui.controls;

import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import est.taxi.android.R;

public class AnimatedHintLayoutLeft extends AnimatedHintLayout {

    public static final int DEFAULT_LEFT_OFFSET_DP = 0;

    /**
     * Pixels subtracted from the EditText's left padding at the raised position; e.g. left padding
     * 16 and offset 8 give a raised left padding of 8.
     */
    private int mLeftOffset;

    public AnimatedHintLayoutLeft(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AnimatedHintLayoutLeft);
        mLeftOffset = styledAttributes.getDimensionPixelOffset(R.styleable.AnimatedHintLayoutLeft_offsetLeft, NOT_DEFINED_IN_XML);
        if (mLeftOffset == NOT_DEFINED_IN_XML) {
            mLeftOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_LEFT_OFFSET_DP, getResources().getDisplayMetrics());
        }
        styledAttributes.recycle();
    }

    /**
     * Left offset of the hint from the edit text.
     *
     * @param unit  unit in which <b>offset</b> value is.
     * @param offset offset value in <b>unit</b> units.
     */
    public void setLeftOffset(final int unit, final float offset) {
        // Unlike setTopOffset, a result of 0 is stored, giving purely vertical movement; it
        // applies from the next move.
        mLeftOffset = (int) TypedValue.applyDimension(unit, offset, getResources().getDisplayMetrics());
    }

    @Override
    protected void setTargetPaddings() {
        mHint.setPadding(mInitialPaddingLeft - mLeftOffset, 0, 0, mInitialPaddingBottom + mTopOffset);
    }

    @Override
    protected PropertyValuesHolder getAnimatorX() {
        // Same target as setTargetPaddings, so animated and instant moves end at the same left
        // padding.
        return PropertyValuesHolder.ofInt("paddingLeft", mHint.getPaddingLeft(), mInitialPaddingLeft - mLeftOffset);
    }
}
