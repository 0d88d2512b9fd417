/*
 * Overlays a separate TextView on the single EditText child and moves that TextView, instead of
 * the EditText's own hint, between a resting spot over the input and a raised, smaller spot above
 * it. After inflation the layout finds the EditText, copies and clears its hint, and adds the
 * TextView with the same layout params. A posted step then records the EditText's text size and
 * paddings, shows the hint in the right state, and registers either a focus listener or a text
 * watcher. Each move animates bottom padding, left padding and text size through one shared
 * animator, cancelling any running one first. Subclasses supply the raised horizontal position.
 */
package est.gui.controls;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import est.taxi.android.R;

public abstract class AnimatedHintLayout extends FrameLayout {

    /**
     * Sentinel passed as the default to the attribute getters; each dimension read below compares
     * against it before applying its own default.
     */
    protected static final int NOT_DEFINED_IN_XML = -1;
    public static final long DEFAULT_ANIMATION_TIME_MS = 250L;
    public static final int DEFAULT_TOP_OFFSET_DP = 30;
    public static final int DEFAULT_TARGET_TEXT_SIZE_SP = 12;
    private static final String TAG = "AnimatedHintLayout";

    /**
     * Overlay view that shows the hint; it is created in the constructor and joins the layout in
     * initHint.
     */
    protected final TextView mHint;
    protected EditText mEditText;
    protected boolean mIsEditTextFound;
    /**
     * Cleared after the first lookup, so init searches for the EditText once and later calls reuse
     * mIsEditTextFound.
     */
    protected boolean mIsNeedToFindEditText = true;
    protected String mHintText;
    /**
     * Distance in pixels the hint rises; added to the initial bottom padding to get the raised
     * bottom padding.
     */
    protected int mTopOffset;
    protected int mInitialPaddingLeft;
    protected int mInitialPaddingBottom;
    /**
     * Resting hint text size in pixels; it stays NOT_DEFINED_IN_XML until the posted step in
     * initHint replaces it with the EditText's text size.
     */
    private float mInitialTextSizePx;
    protected float mTargetTextSizePx;
    private long mAnimationTimeMs;
    private boolean mWaitForUserInputToStartAnimation;
    /**
     * True when the EditText implements OnFocusChangeListenerRegistry, so the focus listener is
     * added beside existing ones instead of replacing them.
     */
    private boolean mIsMultipleOnFocusChangedListenersSupported;
    private HintTextViewAdapter mHintAdapter;
    /**
     * Animator of the latest move; each move cancels it while it runs, so two animators never
     * drive the same properties at once.
     */
    private Animator mCurrentAnimator;

    public AnimatedHintLayout(Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AnimatedHintLayout);
        mHintText = styledAttributes.getString(R.styleable.AnimatedHintLayout_hint);
        // An absent offsetTop falls back to 30dp converted to pixels, e.g. 60px at density 2; an
        // explicit 0 stays 0 and makes onFinishInflate skip the whole hint setup.
        mTopOffset = styledAttributes.getDimensionPixelOffset(R.styleable.AnimatedHintLayout_offsetTop, NOT_DEFINED_IN_XML);
        if (mTopOffset == NOT_DEFINED_IN_XML) {
            mTopOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TOP_OFFSET_DP, getResources().getDisplayMetrics());
        }
        mInitialTextSizePx = styledAttributes.getDimensionPixelSize(R.styleable.AnimatedHintLayout_initialtFontSize, NOT_DEFINED_IN_XML);
        mInitialTextSizePx = mInitialTextSizePx == NOT_DEFINED_IN_XML ? NOT_DEFINED_IN_XML : mInitialTextSizePx;
        mTargetTextSizePx = styledAttributes.getDimensionPixelSize(R.styleable.AnimatedHintLayout_targetFontSize, NOT_DEFINED_IN_XML);
        // An absent targetFontSize falls back to 12sp in pixels, e.g. 24px at a scaled density of
        // 2.
        mTargetTextSizePx = mTargetTextSizePx == NOT_DEFINED_IN_XML ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TARGET_TEXT_SIZE_SP, getResources().getDisplayMetrics()) : mTargetTextSizePx;
        // animationTime is read as an integer count of milliseconds, 250 when absent.
        mAnimationTimeMs = styledAttributes.getInteger(R.styleable.AnimatedHintLayout_animationTime, (int) DEFAULT_ANIMATION_TIME_MS);
        mWaitForUserInputToStartAnimation = styledAttributes.getBoolean(R.styleable.AnimatedHintLayout_waitForUserInputToStartAnimation, false);
        styledAttributes.recycle();
        mHint = new TextView(context);
    }

    /**
     * Top offset of the hint from the edit text.
     *
     * @param unit  unit in which <b>offset</b> value is.
     * @param offset offset value in <b>unit</b> units.
     */
    public void setTopOffset(final int unit, final float offset) {
        // Converts to pixels with the current display metrics; a result of 0 is ignored and the
        // previous offset stays. Takes effect at the next move, since moves read mTopOffset each
        // time.
        int finalOffset = (int) TypedValue.applyDimension(unit, offset, getResources().getDisplayMetrics());
        if (finalOffset != 0) {
            mTopOffset = finalOffset;
        }
    }

    /**
     * Animation time in milliseconds.
     *
     * @param animationTimeMs length of the animation in milliseconds.
     */
    public void setAnimationTime(final long animationTimeMs) {
        // Read by calcUpTime and calcDownTime on every move, so it applies from the next animation
        // on.
        mAnimationTimeMs = animationTimeMs;
    }

    /**
     * Font size of the hint when it is moved up.
     *
     * @param textSizeSp text size in scaled pixels.
     */
    public void setTargetFontSize(final float textSizeSp) {
        // Stored already in pixels; later moves animate to this size with no further conversion.
        mTargetTextSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A top offset of 0 leaves the EditText and its own hint untouched, and no overlay is
        // added.
        if (mTopOffset == 0) return;
        init();
    }

    private void init() {
        if (mIsNeedToFindEditText) {
            mEditText = findEditText();
            mIsEditTextFound = mEditText != null;
            mIsNeedToFindEditText = false;
        }
        // Without a single EditText child nothing more happens, and the layout acts as a plain
        // FrameLayout.
        if (mIsEditTextFound) initHint();
    }


    private EditText findEditText() {
        // Only a layout with exactly one child is handled; with zero or several children the
        // result is null and no hint is set up.
        if (getChildCount() == 1) {
            final View childAt = getChildAt(0);
            if (childAt != null) {
                // A child implementing the registry must also be an EditText, because it is cast
                // without a check.
                if (childAt instanceof OnFocusChangeListenerRegistry) {
                    mIsMultipleOnFocusChangedListenersSupported = true;
                    return (EditText) childAt;
                } else if (childAt instanceof EditText) return (EditText) childAt;
            }
        }
        return null;
    }


    private void initHint() {
        // An XML hint takes precedence over the EditText's own hint; the EditText's hint is then
        // cleared so only the overlay shows.
        if (mHintText == null && mEditText.getHint() != null) mHintText = mEditText.getHint().toString();
        mEditText.setHint("");

        mHint.setClickable(false);
        final ViewGroup.LayoutParams layoutParams = mEditText.getLayoutParams();
        // Sharing the EditText's layout params places the hint in the same frame slot, with the
        // same size and gravity.
        mHint.setLayoutParams(layoutParams);
        mHint.setTextColor(mEditText.getCurrentHintTextColor());

        // Deferred with post, so it runs after addView below. It reads the EditText's typeface,
        // text size and paddings, shows the hint, and only then registers the triggers, leaving
        // the current state to activateHint.
        mHint.post(new Runnable() {
            @Override
            public void run() {
                mHint.setTypeface(mEditText.getTypeface());
                // Without an initialtFontSize attribute, the resting hint matches the EditText's
                // text size in pixels.
                if (mInitialTextSizePx == NOT_DEFINED_IN_XML) mInitialTextSizePx = mEditText.getTextSize();
                mHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, mInitialTextSizePx);
                mInitialPaddingLeft = mEditText.getPaddingLeft();
                mInitialPaddingBottom = mEditText.getPaddingBottom();
                setInitialPaddings();
                activateHint();
                setHintAnimation();
            }
        });
        addView(mHint);
    }

    protected void setInitialPaddings() {
        // Matching the EditText's left and bottom padding lines the resting hint up with where
        // typed text appears; top and right padding are zero.
        mHint.setPadding(mInitialPaddingLeft, 0, 0, mInitialPaddingBottom);
    }

    /**
     * Sets up what triggers the hint animation.
     *
     * If {@link AnimatedHintLayout#mWaitForUserInputToStartAnimation} parameter is false then animation starts when focus is gained to the edit text and ends vice versa.
     */
    private void setHintAnimation() {
        // With waitForUserInputToStartAnimation the hint follows the text length alone, and focus
        // changes are ignored.
        if (mWaitForUserInputToStartAnimation) {
            TextWatcher textWatcher = new TextWatcher() {
                private int mLastTextLength;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(final Editable s) {
                    int len = s.length();

                    if (len > 0) {
                        // A jump of more than one character since the last callback counts as a
                        // paste, and the hint jumps up without animation: 0 to 5 characters jumps,
                        // 0 to 1 animates. Each further keystroke calls moveHintUp again, which
                        // gets a 0 ms duration once the hint is already raised.
                        boolean isPasted = len - mLastTextLength > 1;
                        if (isPasted) {
                            moveHintUpWithoutAnimation();
                        } else {
                            moveHintUp();
                        }
                    } else {
                        // Clearing the text, e.g. deleting the last character, animates the hint
                        // back down.
                        moveHintDown();
                    }
                    // Stored after each change so the next callback can compare lengths.
                    mLastTextLength = len;
                }
            };
            mEditText.addTextChangedListener(textWatcher);
        } else {
            View.OnFocusChangeListener onFocusChangedListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, final boolean hasFocus) {
                    // Losing focus while text is still present keeps the hint raised.
                    if (hasFocus) {
                        moveHintUp();
                    } else if (mEditText.length() == 0) {
                        moveHintDown();
                    }
                }
            };
            // setOnFocusChangeListener holds one listener, so on a plain EditText it replaces any
            // listener already set; the registry path adds alongside existing ones.
            if (mIsMultipleOnFocusChangedListenersSupported) {
                ((OnFocusChangeListenerRegistry) mEditText).addOnFocusChangeListener(onFocusChangedListener);
            } else {
                mEditText.setOnFocusChangeListener(onFocusChangedListener);
            }
        }
    }

    /**
     * Initial activation of the hint that depends on focus of the edit text and length of its text.
     */
    protected void activateHint() {
        // The hint rests in place with its text only when the EditText is unfocused and empty;
        // otherwise it starts raised with no animation, because the field already has focus or
        // text.
        if (!mEditText.hasFocus() && mEditText.length() == 0) {
            mHint.setText(mHintText);
        } else {
            moveHintUpWithoutAnimation();
        }
    }

    /**
     * Moves hint up and animates its text size from the initial size to the
     * target size.
     */
    private void moveHintUp(){
        // If animation was started before, and it is still running.
        if (mCurrentAnimator != null && mCurrentAnimator.isRunning()) {
            // Cancelling leaves the hint's paddings and size where the animation stopped; the
            // values read next start from there, so a reversal continues from the current spot.
            mCurrentAnimator.cancel();
        }

        // The adapter is created on the first move and reused; ObjectAnimator calls its setters by
        // property name.
        if (mHintAdapter ==null) {
            mHintAdapter = new HintTextViewAdapter(mHint);
        }
        int currentPaddingBottom = mHint.getPaddingBottom();
        float currentTextSize = mHint.getTextSize();
        PropertyValuesHolder animatorX = getAnimatorX();
        // The raised position is mInitialPaddingBottom + mTopOffset; paddingBottom, paddingLeft
        // and textSize all run on the one animator.
        PropertyValuesHolder animatorY = PropertyValuesHolder.ofInt("paddingBottom", currentPaddingBottom, mInitialPaddingBottom + mTopOffset);
        PropertyValuesHolder textSizeAnimator = PropertyValuesHolder.ofFloat("textSize", currentTextSize, mTargetTextSizePx);
        mCurrentAnimator = ObjectAnimator.ofPropertyValuesHolder(mHintAdapter, animatorX, animatorY, textSizeAnimator);

        long time = 0;
        try {
            // The duration shrinks with the distance already covered, so a move interrupted
            // halfway takes about half the time; a failure is logged and leaves the duration at 0.
            time = calcUpTime(currentPaddingBottom, mInitialPaddingBottom + mTopOffset);
        } catch (ArithmeticException e) {
            Log.d(TAG, "An ArithmeticException was thrown in the calcUpTime() method: " + e.getMessage());
        }

        mCurrentAnimator.setDuration(time);
        mCurrentAnimator.start();
    }


    // Duration proportional to the distance still left to travel upwards.
    private long calcUpTime(final int currentPaddingBottom, final int defaultPaddingBottom) {
        long result;

        // Percent of the raised bottom padding already reached, truncated. Example with target 70
        // and 250 ms: current 35 gives 50 and 125 ms, current 10 gives 14 and 215 ms.
        int currentPercent = (int) (currentPaddingBottom * 100f / defaultPaddingBottom);
        // Percent 0 uses the full time; percent 100, where the hint is already raised, gives 0 ms.
        if (currentPercent == 0) {
            result = mAnimationTimeMs;
        } else if (100 - currentPercent == 0){
            result = 0;
        } else {
            result = (long) ((100 - currentPercent) * (mAnimationTimeMs / 100f));
        }
        return result;
    }

    /**
     * Moves hint down and animates its text size from the target size back
     * to the initial size.
     */
    private void moveHintDown(){
        // If animation was started before, and it is still running.
        if (mCurrentAnimator != null && mCurrentAnimator.isRunning()) {
            mCurrentAnimator.cancel();
        }

        if (mHintAdapter ==null) {
            mHintAdapter = new HintTextViewAdapter(mHint);
        }

        int currentPaddingBottom = mHint.getPaddingBottom();
        float currentTextSize = mHint.getTextSize();
        PropertyValuesHolder animatorX = getReverseAnimatorX();
        // Returns to the resting paddings and text size captured in initHint's posted step.
        PropertyValuesHolder animatorY = PropertyValuesHolder.ofInt("paddingBottom", currentPaddingBottom, mInitialPaddingBottom);
        PropertyValuesHolder textSizeAnimator = PropertyValuesHolder.ofFloat("textSize", currentTextSize, mInitialTextSizePx);
        mCurrentAnimator = ObjectAnimator.ofPropertyValuesHolder(mHintAdapter, animatorX, animatorY, textSizeAnimator);

        long time = 0;
        try {
            // The fraction is measured against the raised padding, as in moveHintUp, so the time
            // grows with how high the hint currently sits.
            time = calcDownTime(currentPaddingBottom, mInitialPaddingBottom + mTopOffset);

        } catch (ArithmeticException e) {
            Log.d(TAG, "An ArithmeticException was thrown in the calcDownTime() method: " + e.getMessage());
        }
        mCurrentAnimator.setDuration(time);
        mCurrentAnimator.start();
    }



    protected PropertyValuesHolder getReverseAnimatorX() {
        // Animates paddingLeft from its current value back to the EditText's left padding; shared
        // by both raised variants.
        return PropertyValuesHolder.ofInt("paddingLeft", mHint.getPaddingLeft(), mInitialPaddingLeft);
    }


    // Duration proportional to the distance still left to travel downwards.
    private long calcDownTime(final int currentPaddingBottom, final int defaultPaddingBottom) {
        long result;

        // Example with raised padding 70 and 250 ms: current 70 gives 100 and the full 250 ms,
        // current 35 gives 50 and 125 ms, current 0 gives 0 ms.
        int currentPercent = (int) (currentPaddingBottom * 100f / defaultPaddingBottom);
        if (currentPercent == 0) {
            result = 0;
        } else if (100 - currentPercent == 0){
            result = mAnimationTimeMs;
        } else {
            result = (long) (currentPercent * (mAnimationTimeMs / 100f));
        }
        return result;
    }


    /**
     * Moves the hint to its target position and size immediately.
     */
    private void moveHintUpWithoutAnimation() {
        // If animation was started before, and it is still running.
        if (mCurrentAnimator != null && mCurrentAnimator.isRunning()){
            // Cancelled first so a running animator does not keep writing paddings and size after
            // the jump.
            mCurrentAnimator.cancel();
        }

        // Posted, so the jump applies in a later message; the hint text is set here when still
        // empty, which covers the initial raised state from activateHint.
        mHint.post(new Runnable() {
            @Override
            public void run() {
                setTargetPaddings();
                mHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTargetTextSizePx);
                if (mHint.length() == 0) mHint.setText(mHintText);
            }
        });
    }

    /**
     * setTargetPaddings applies the raised paddings at once, and getAnimatorX returns a
     * paddingLeft holder from the current value to that same raised left padding, so animated and
     * instant moves end at one spot.
     */
    protected abstract void setTargetPaddings();
    protected abstract PropertyValuesHolder getAnimatorX();


    /**
     * Sets hint text.
     *
     * @param hint hint text.
     *
     * If <b>hint</b> is <b>null</b>, setting is skipped.
     */
    public void setHintText(final String hint) {
        // A null hint is skipped. mHintText is updated at once, so an initHint that has not run
        // yet keeps this text instead of the EditText's hint.
        if (mHint != null && hint != null) {
            mHintText = hint;
            mHint.post(new Runnable() {
                @Override
                public void run() {
                    // The posted update resets the hint view to the resting text size, whatever
                    // position its paddings are in.
                    mHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, mInitialTextSizePx);
                    mHint.setText(mHintText);
                }
            });
        }
    }

    /**
     * Gives ObjectAnimator pixel-based setters: TextView.setTextSize(float) takes scaled pixels
     * and View has no single-side padding setters, so each padding setter here rewrites all four
     * and keeps the other three.
     */
    private final static class HintTextViewAdapter {
        private final TextView mTextView;

        HintTextViewAdapter(final TextView textView) {
            mTextView = textView;
        }

        public void setTextSize(final float size) {
            if (mTextView != null) mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }

        public void setPaddingLeft(final int paddingLeft) {
            if (mTextView != null) {
                mTextView.setPadding(paddingLeft, mTextView.getPaddingTop(), mTextView.getPaddingRight(), mTextView.getPaddingBottom());
            }
        }

        public void setPaddingTop(final int paddingTop) {
            if (mTextView != null) {
                mTextView.setPadding(mTextView.getPaddingLeft(), paddingTop, mTextView.getPaddingRight(), mTextView.getPaddingBottom());
            }
        }

        public void setPaddingRight(final int paddingRight) {
            if (mTextView != null) {
                mTextView.setPadding(mTextView.getPaddingLeft(), mTextView.getPaddingTop(), paddingRight, mTextView.getPaddingBottom());
            }
        }

        public void setPaddingBottom(final int paddingBottom) {
            if (mTextView != null) {
                mTextView.setPadding(mTextView.getPaddingLeft(), mTextView.getPaddingTop(), mTextView.getPaddingRight(), paddingBottom);
            }
        }
    }

    /**
     * Add multiple OnFocusChangeListener capability.
     */
    public interface OnFocusChangeListenerRegistry {
        void addOnFocusChangeListener(final OnFocusChangeListener focusChangeListener);
        void removeOnFocusChangeListener(final OnFocusChangeListener focusChangeListener);
    }


}
