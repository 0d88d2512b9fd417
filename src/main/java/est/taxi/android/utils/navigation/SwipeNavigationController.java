/*
 * Drives swipe-back navigation between the current activity's top fragment view (secondary) and
 * the fragment view beneath it (primary). handleTouch drags the top view right with the finger
 * and, when pairedViewMoves is set, slides the lower view along at half speed. On release,
 * finishSwipe hands off to settleViews, which animates either to menuWidth, where the callback
 * pops the top fragment, or back to 0. pendingCancel, animating and touchStartX carry state
 * between touch events and animation frames.
 */
package est.taxi.android.utils.navigation;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import est.taxi.android.App;
import est.taxi.android.utils.navigation.dimens.DpConverter;
import est.taxi.android.utils.navigation.dimens.EdgeSizeProvider;

public class SwipeNavigationController {
    private Context context;
    private int minSize;
    private int snapDivisor;
    private Rect clipBounds;
    /**
     * X of the down event. After a finished swipe it is -1, which the next move treats as unset
     * and replaces with the current X.
     */
    private float touchStartX;
    /**
     * Set by finishSwipe so that the next event, whatever its action, is handled as a fresh down.
     */
    private boolean pendingCancel;
    private boolean enabled;
    private boolean dragging;
    private boolean moveStarted;
    private float edgeWidth;
    private int menuWidth;
    private boolean backgroundApplied;
    private boolean pairedViewMoves;
    /**
     * True while settle animations run; handleTouch drops every event until this is cleared.
     */
    private boolean animating;

    /**
     * True only for a down event with X greater than dpToPx(50) and less than edgeWidth, and only
     * while enabled.
     */
    boolean isEdgeTouch(MotionEvent event) {
        return event.getX() > DpConverter.dpToPx(context, 50.0F) &&
                event.getX() < edgeWidth &&
                event.getAction() == MotionEvent.ACTION_DOWN &&
                enabled;
    }

    boolean onTouch(MotionEvent event) {
        // Each touch is handled with a callback that pops the current activity's top fragment once
        // the swipe completes.
        return handleTouch(event, new SwipeCallback() {
            @Override
            public void onSwipeComplete() {
                App.instance.getCurrentActivity().popTopFragment(true);
            }
        });
    }

    private View getPrimaryView() {
        return App.instance.getCurrentActivity().getPreviousFragmentView();
    }

    private View getSecondaryView() {
        return App.instance.getCurrentActivity().getTopFragmentView();
    }

    private Context getAppContext() {
        return context.getApplicationContext();
    }

    boolean handleTouch(MotionEvent event, SwipeCallback swipeCallback) {
        // after a finished swipe the next event is treated as a new touch
        if (pendingCancel && event.getAction() != MotionEvent.ACTION_DOWN) {
            // Rewriting the action changes the MotionEvent object itself, so any later handler of
            // this event also sees ACTION_DOWN.
            event.setAction(MotionEvent.ACTION_DOWN);
        }

        // The flag applies to one event only.
        pendingCancel = false;

        // With no top view or no lower view there is nothing to swipe, and the event is not
        // consumed.
        View secondaryView = getSecondaryView();
        if (secondaryView == null) {
            return false;
        }

        View primaryView = getPrimaryView();
        if (primaryView == null) {
            return false;
        }

        // Events arriving during a settle animation are dropped without being consumed.
        if (animating) {
            return false;
        }


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (secondaryView.getVisibility() != View.VISIBLE) {
                    secondaryView.setVisibility(View.VISIBLE);
                }
                touchStartX = event.getX();
                // A down beyond edgeWidth is not a swipe. If the views are still displaced or a
                // move had started, they are settled first.
                if (touchStartX > edgeWidth) {
                    if (primaryView.getX() != 0f || secondaryView.getX() != 0f || moveStarted) {
                        finishSwipe(secondaryView, primaryView, swipeCallback);
                    }
                    return false;
                }
                moveStarted = false;
                backgroundApplied = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float curX = event.getX();
                // A touchStartX of -1 means no down was recorded, so the first move becomes the
                // start point. A real down at x = 0 is replaced the same way.
                if (touchStartX <= 0) {
                    touchStartX = curX;
                }

                if (touchStartX > edgeWidth) {
                    finishSwipe(secondaryView, primaryView, swipeCallback);
                    return false;
                }
                float offset = event.getX() - touchStartX;

                // Clamped at 0 so the top view never moves left of its rest position. For example,
                // with a start of 20, a finger at 15 gives 0 and a finger at 120 gives 100.
                if (offset <= 0f) {
                    offset = 0f;
                }

                secondaryView.setX(offset);
                // minSize is fetched once and then cached, with 0 meaning it has not been fetched
                // yet.
                if (minSize == 0) minSize = EdgeSizeProvider.getSize(getAppContext());
                // A top view with no background that is shorter or narrower than minSize gets a
                // white background while dragged. backgroundApplied records this so animateTo can
                // remove it when an animation reaches its target.
                if (secondaryView.getBackground() == null && (secondaryView.getBottom() < minSize || secondaryView.getRight() < minSize)) {
                    ColorDrawable transparent = new ColorDrawable(Color.WHITE);
                    // setBackground exists only from API 16 (Jelly Bean), so older versions use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        secondaryView.setBackgroundDrawable(transparent);
                    } else {
                        secondaryView.setBackground(transparent);
                    }
                    backgroundApplied = true;
                }
                moveStarted = true;
                dragging = true;
                if (primaryView.getVisibility() != View.VISIBLE) {
                    primaryView.setVisibility(View.VISIBLE);
                }

                if (pairedViewMoves) {
                    // The lower view moves from -menuWidth/2 at offset 0 to 0 at offset menuWidth.
                    // For example, menuWidth 400 and offset 200 give -200 + 100 = -100.
                    primaryView.setX(-menuWidth / 2 + offset / 2f);
                }

                return true;
            // Up and cancel both settle the views, after which control falls out of the switch to
            // return true.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                finishSwipe(secondaryView, primaryView, swipeCallback);
        }

        return true;
    }

    /**
     * Snaps to one of two ends depending on how far the top view was dragged: past menuWidth /
     * snapDivisor it animates out to menuWidth, which completes the swipe, and otherwise back to
     * 0. Example: menuWidth 400 and snapDivisor 3 give a threshold of 133 by integer division, so
     * an offset of 150 goes out and an offset of 100 returns.
     */
    private void settleViews(final View secondaryView, final View primaryView, final SwipeCallback swipeCallback) {
        animating = true;
        if (secondaryView != null && primaryView != null) {
            final float offset = secondaryView.getX();
            if (offset > menuWidth / snapDivisor) {
                animateTo(secondaryView, offset, menuWidth, 100, swipeCallback);
                if (pairedViewMoves) {
                    animateTo(primaryView, -menuWidth / 2 + offset / 2f, 0, 100, swipeCallback);
                } else {
                    // Without a paired animation, animating is cleared at once, so touches are
                    // accepted again while the top view is still moving. With a paired animation,
                    // the flag stays set until animateTo calls reset.
                    animating = false;
                }
            } else {
                animateTo(secondaryView, offset, 0, 100, swipeCallback);
                if (pairedViewMoves) {
                    animateTo(primaryView, -menuWidth / 2 + offset / 2f, -menuWidth / 2, 100, swipeCallback);
                } else {
                    animating = false;
                }
            }
        }
    }

    /**
     * Animates the target's X from one value to another over the given duration and checks end
     * conditions on every frame. A value at or beyond menuWidth resets state and fires the
     * callback. A value equal to the target hides the lower view when it is not paired and removes
     * any drag background. A target of -menuWidth >> 1 additionally resets state, returns the view
     * to 0 and hides it.
     */
    private void animateTo(final View target, final float from, final float to, long duration, final SwipeCallback swipeCallback) {
        // Resolves to the ValueAnimator static ofFloat(float...), so the animator drives no
        // property itself and the update listener applies each value.
        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(from, to);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (target != null) {
                    float val = (Float) valueAnimator.getAnimatedValue();
                    target.setX(val);
                    if (val >= menuWidth) {
                        reset();
                        swipeCallback.onSwipeComplete();
                    } else if (val == to) {
                        if (!pairedViewMoves) {
                            View primaryView = getPrimaryView();
                            if (primaryView != null) {
                                primaryView.setVisibility(View.GONE);
                            }
                        }
                        // This target is the lower view's starting point, which the lower view
                        // only animates back to when the swipe is abandoned.
                        if (to == (-menuWidth >> 1)) {
                            reset();
                            target.setX(0);
                            target.setVisibility(View.GONE);
                        }
                        if (backgroundApplied) {
                            // Uses the current top view rather than the target, so the background
                            // added during the drag is taken off the dragged view.
                            getSecondaryView().setBackgroundDrawable(null);
                        }
                    }
                }
            }
        });

        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * Clears the animation lock and sets touchStartX to -1 so that the next move uses its own X as
     * the start.
     */
    private void reset() {
        animating = false;
        if (clipBounds != null) {
            clipBounds = null;
        }
        touchStartX = -1f;
    }

    /**
     * Marks the gesture as finished and settles the views only if the lower view is visible, which
     * any move step ensures. A down followed by an up with no move leaves nothing to animate.
     */
    private void finishSwipe(View secondaryView, View primaryView, SwipeCallback swipeCallback) {
        pendingCancel = true;
        touchStartX = -1f;
        if (primaryView.getVisibility() == View.VISIBLE) {
            animating = true;
            settleViews(secondaryView, primaryView, swipeCallback);
        }
    }
}
