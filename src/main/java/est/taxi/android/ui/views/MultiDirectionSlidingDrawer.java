/*
 * Positions the handle and content from a single open fraction, so measure, layout, touch and
 * animation all go through one clamped value. onFinishInflate takes the first two children,
 * onMeasure sizes the content to the space below the handle, and onLayout moves both by the
 * fraction. A touch that starts on the handle's rows is tracked; on release the drawer animates to
 * fully open or closed. Every change of the fraction goes through setPosition, which also updates
 * content visibility, requests layout and notifies the listener.
 */
package est.taxi.android.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

// A drawer that slides up from the bottom: its first child is the handle, its second the content.
// Dragging or tapping the handle moves it; listeners get the open fraction (0 closed, 1 open) as it moves.
public class MultiDirectionSlidingDrawer extends ViewGroup {

    /**
     * Called on every position change, including each animation frame, with the clamped fraction.
     */
    public interface OnDrawerRealScrollListener {
        void onDrawerRealScroll(float offset);
    }

    private static final long ANIMATION_MS = 250;

    private View handle;
    private View content;
    /**
     * Open fraction in [0, 1], kept clamped by setPosition; 0 puts the handle at the bottom, 1 at
     * the top.
     */
    private float position;
    private boolean tracking;
    private float touchStartY;
    /**
     * Fraction at ACTION_DOWN; moves are applied relative to it, so the drag follows the finger
     * from where it started.
     */
    private float positionAtTouch;
    /**
     * Set once the finger has moved more than 8 px; it decides between the toggle and nearest-end
     * rules on release.
     */
    private boolean dragged;
    private ValueAnimator animator;
    private OnDrawerRealScrollListener scrollListener;

    public MultiDirectionSlidingDrawer(Context context) {
        super(context);
    }

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDrawerRealScrollListener(OnDrawerRealScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both children are fetched by index, so inflating with fewer than two children fails
        // immediately here.
        if (getChildCount() < 2) {
            throw new IllegalStateException("MultiDirectionSlidingDrawer needs a handle and a content child");
        }
        handle = getChildAt(0);
        content = getChildAt(1);
        // Starts hidden to match the initial fraction of 0.
        content.setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        // Content fills what the handle leaves: a 1200 px view with a 100 px handle gives content
        // 1100 px high. The size is used whatever the spec mode.
        int contentHeight = Math.max(0, height - handle.getMeasuredHeight());
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int handleHeight = handle.getMeasuredHeight();
        // The handle travels from the bottom (fraction 0) to the top (fraction 1); with a travel
        // of 1100, fraction 0.5 puts it at 550 px and the content top at 650 px.
        int handleTop = Math.round(getTravel() * (1f - position));
        int width = r - l;
        int handleLeft = (width - handle.getMeasuredWidth()) / 2;
        handle.layout(handleLeft, handleTop, handleLeft + handle.getMeasuredWidth(), handleTop + handleHeight);
        // Content hangs below the handle and is clipped by the view's bounds when it extends past
        // the bottom.
        content.layout(0, handleTop + handleHeight, width, handleTop + handleHeight + content.getMeasuredHeight());
    }

    /**
     * Uses the laid-out height, so it is 0 before the first layout; callers must handle a zero
     * travel.
     */
    private int getTravel() {
        return Math.max(0, getHeight() - handle.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only the Y range of the handle is checked, so a press anywhere across the full width at
        // the handle's height starts tracking; presses during a drag or animation are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !isMoving()
                && event.getY() >= handle.getTop() && event.getY() < handle.getBottom()) {
            tracking = true;
            dragged = false;
            touchStartY = event.getY();
            positionAtTouch = position;
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!tracking) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - touchStartY;
                // Small jitter under 8 px still moves the drawer, but the gesture is still treated
                // as a tap on release.
                if (Math.abs(dy) > 8) dragged = true;
                int travel = getTravel();
                // Dragging up gives a negative dy and a larger fraction: from 0 with a travel of
                // 1000, moving 300 px up gives 0.3. With a zero travel the move is skipped to
                // avoid dividing by zero.
                if (travel > 0) setPosition(positionAtTouch - dy / travel);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                // After a drag it settles to the nearer end; after a tap it toggles, so a tap on a
                // closed drawer opens it.
                boolean openIt = dragged ? position >= 0.5f : position < 0.5f;
                animateTo(openIt ? 1f : 0f);
                break;
        }
        return true;
    }

    private void setPosition(float value) {
        position = Math.max(0f, Math.min(1f, value));
        // GONE at exactly 0 so a closed drawer's content neither draws nor takes touches.
        content.setVisibility(position > 0f ? VISIBLE : GONE);
        requestLayout();
        if (scrollListener != null) {
            scrollListener.onDrawerRealScroll(position);
        }
    }

    private void animateTo(float target) {
        // Cancelling ends the old animator synchronously, so its end listener clears the field
        // before the new animator is stored and cannot clear the new one.
        if (animator != null) animator.cancel();
        // The duration is fixed, so short and long distances both take 250 ms.
        animator = ValueAnimator.ofFloat(position, target);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPosition((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the field lets isMoving report false once the animation ends or is
                // cancelled.
                animator = null;
            }
        });
        animator.start();
    }

    public void open() {
        // Stops any running animation so it cannot overwrite the jump that follows.
        if (animator != null) animator.cancel();
        setPosition(1f);
    }

    public void close() {
        if (animator != null) animator.cancel();
        setPosition(0f);
    }

    public void animateOpen() {
        animateTo(1f);
    }

    public boolean isOpened() {
        // Because the fraction is clamped, this is true only when the drawer is fully open.
        return position >= 1f;
    }

    public boolean isMoving() {
        // True during a touch drag and while an animation runs; in that state new handle presses
        // are not intercepted.
        return tracking || animator != null;
    }
}
