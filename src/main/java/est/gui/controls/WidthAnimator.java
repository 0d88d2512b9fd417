/*
 * Animates a FrameLayout's width as a percentage of the width it had when first laid out. The
 * constructor posts a measuring step and then a zero-width step to the view's queue, so
 * measurement runs before the frame collapses. animateTo converts percentages to pixels from that
 * measurement and posts each animated value as the new layout width.
 */
package est.gui.controls;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class WidthAnimator {
    private final FrameLayout frame;
    /**
     * Pixels per percent: a measured width of 720 gives 7.2, so 50 percent maps to 360 pixels. It
     * stays 0 until the posted measurement runs, so an earlier animateTo animates from 0 to 0.
     */
    private double scale;
    private int width;
    /**
     * Holds the last target percent, not pixels; the next animation starts from it.
     */
    private int lastWidth;
    private ValueAnimator animator;
    private int maxPercent;
    public WidthAnimator(FrameLayout layout) {
        this(layout, 100);
    }
    public WidthAnimator(FrameLayout layout, int maxPercent) {
        this.maxPercent = maxPercent;
        frame = layout;
        frame.post(new Runnable() {
            @Override
            public void run() {
                width = frame.getWidth();
                scale = width / 100D;
            }
        });
        setFrameWidth(0);
    }
    private void setFrameWidth(final int newWidth) {
        frame.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams p = frame.getLayoutParams();
                p.width = newWidth;
                frame.setLayoutParams(p);
            }
        });
    }

    public void setBackgroundColor(final int color) {
        frame.post(new Runnable() {
            @Override
            public void run() {
                frame.setBackgroundColor(color);
            }
        });
    }

    public void hide() {
        frame.setVisibility(View.INVISIBLE);
    }

    public void animateTo(int percent, int durationMillis) {
        // Cancelling stops the old animator's listener from posting widths alongside the new one.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt((int)Math.round(lastWidth * scale), (int)Math.round(percent * scale));
        animator.setDuration(durationMillis);
        lastWidth = percent;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setFrameWidth((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
