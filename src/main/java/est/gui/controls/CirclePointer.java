/*
 * Inflates a layout and draws repeating expanding circles inside it, and sizes itself as a square
 * of the smaller measured side. After setActivity, a Timer fires at once and then every 1100 ms.
 * While start() has set running, each tick gets a PulseCircle, reusing one from the idle pool or
 * building a new one, and posts it to the UI thread. Each pulse adds its circle view to the
 * content frame and animates a value from 1.0 to 2.0 over 5000 ms. When the animation ends, the
 * view is removed and the pulse goes back to the pool through the recycler. Pulses start every 1.1
 * s and last 5 s, so up to five are live at once, and the pool grows to about that size before
 * reuse begins.
 */
package est.gui.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import est.taxi.android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CirclePointer extends FrameLayout {

    /**
     * Inner frame with id content, taken from the inflated layout. It is still null while the
     * inflation itself adds children, which is why addView checks it.
     */
    private FrameLayout contentLayout;
    private Activity activity;
    private Context context;
    /**
     * Side of the square, set in onMeasure. New and refreshed pulses take it as their layout size,
     * so a pulse built before the first measure gets 0.
     */
    int circleSize = 0;
    /**
     * Length of each pulse animation in milliseconds.
     */
    private int animationDuration = 5000;

    private boolean running = false;
    private Timer timer = null;
    /**
     * Pulses whose animation has ended, waiting for showCircle to reuse them. Only the recycler
     * adds to this list.
     */
    private final ArrayList<PulseCircle> idleCircles = new ArrayList<>();

    public CirclePointer(Context context) {
        this(context, null);
    }

    public CirclePointer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePointer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.circle_pointer_layout, this);

        contentLayout = (FrameLayout)this.findViewById(R.id.content);

        // The recycler field's initializer runs before this constructor body, so this assignment
        // is not overwritten by the later null declaration.
        recycler = new CircleRecycler() {
            @Override
            public void recycle(PulseCircle pulseCircle) {
                idleCircles.add(pulseCircle);
            }
        };
    }

    public void start() {
        // Only the timer ticks read this flag. The Timer keeps firing after stop() until stopTimer
        // cancels it.
        running = true;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // During the inflate in the constructor, contentLayout is not yet assigned, so the
        // inflated views attach to this frame itself. Every child added afterwards lands in the
        // content frame.
        if(contentLayout == null) {
            super.addView(child, index, params);
            return;
        }
        contentLayout.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Takes the smaller of the two spec sizes, ignoring their modes. For example, 300 by 500
        // gives a 300 by 300 view.
        circleSize = Math.min(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));

        setMeasuredDimension(circleSize, circleSize);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;

        // showCircle returns early while activity is null, so no pulse appears before this call.
        // Pulses are posted through this activity's runOnUiThread.
        timer = new Timer();
        timer.scheduleAtFixedRate(new RefreshTask(activity, this), 0, 1100);
    }

    interface CircleRecycler {
        void recycle(PulseCircle pulseCircle);
    }

    /**
     * Runs on the Timer's background thread. It does nothing unless running is set and both weakly
     * held referents are still alive.
     */
    class RefreshTask extends TimerTask {

        private WeakReference<Activity> activityRef = null;
        private WeakReference<CirclePointer> pointerRef = null;

        RefreshTask(Activity activity, CirclePointer pointer) {
            activityRef = new WeakReference<Activity>(activity);
            pointerRef = new WeakReference<CirclePointer>(pointer);
        }

        @Override
        public void run() {
            if(!running) return;
            if(activityRef == null || activityRef.get() == null) return;
            if(pointerRef == null || pointerRef.get() == null) return;
            pointerRef.get().showCircle();
        }
    }

    private CircleRecycler recycler = null;



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Called from the timer thread. It prepares a pulse and leaves all view changes to show, which
     * moves them onto the UI thread.
     */
    private void showCircle() {

        if(activity == null) return;

        PulseCircle pulseCircle = null;
        if(idleCircles.size() > 0) {
            // Takes the oldest idle pulse, updates its size and references, then removes it from
            // the pool so it is not handed out twice.
            pulseCircle = idleCircles.get(0);
            if(pulseCircle != null)
                pulseCircle.refresh(context, activity);
            if(pulseCircle != null)
                idleCircles.remove(pulseCircle);
        } else {
            pulseCircle = new PulseCircle(context, activity);
        }

        if(pulseCircle != null)
            pulseCircle.show();
    }

    @Override
    protected void finalize() throws Throwable {
        // Cancels the timer if this view is finalized, so ticks stop.
        stopTimer();
        super.finalize();
    }

    public void stopTimer() {
        if(timer != null)
            timer.cancel();
    }

    /**
     * One expanding circle. Its view, layout params, animator and show runnable are built once and
     * reused each time the pulse is recycled.
     */
    class PulseCircle {

        private FrameLayout.LayoutParams layoutParams;

        private Runnable showRunnable;

        private Circle circleView;
        private ValueAnimator animator;

        // Держим Weak-ссылки
        private WeakReference<Context> contextRef;
        private WeakReference<Activity> activityRef;

        PulseCircle(final Context context, final Activity activity) {
            contextRef = new WeakReference<Context>(context);
            activityRef = new WeakReference<Activity>(activity);

            circleView = new Circle(context);
            // Captures circleSize at construction. refresh copies the current value again on
            // reuse.
            layoutParams = new FrameLayout.LayoutParams(circleSize, circleSize);
            layoutParams.gravity = Gravity.CENTER;

            circleView.setLayoutParams(layoutParams);

            animator = ValueAnimator.ofFloat(1.0f, 2.0f);


            animator.setDuration(animationDuration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each frame passes the current animated value, from 1.0 to 2.0, to the circle
                    // view.
                    circleView.setAnimationValue((Float)valueAnimator.getAnimatedValue());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    // On animation end, detaches the view and returns this pulse to the idle pool.
                    // showRunnable reattaches the view the next time the pulse is used.
                    ViewGroup parent = (ViewGroup) circleView.getParent();
                    if(parent != null){
                        parent.removeView(circleView);
                    }

                    if(recycler != null) {
                        recycler.recycle(PulseCircle.this);
                    }

                }
            });

            showRunnable = new Runnable() {
                @Override
                public void run() {

                    // Removes the view from any current parent first, because ViewGroup.addView
                    // throws if the child already has a parent.
                    ViewGroup parent = (ViewGroup) circleView.getParent();
                    if(parent != null){
                        parent.removeView(circleView);
                    }
                    contentLayout.addView(circleView);

                    if(animator != null)
                        animator.start();
                }
            };
        }

        /**
         * Reapplies the current circleSize, since the pointer may have been measured again after
         * this pulse was built. Each weak reference is replaced only when its referent is gone and
         * a non-null value is given.
         */
        public void refresh(Context context, Activity activity) {

            layoutParams.width = circleSize;
            layoutParams.height = circleSize;

            circleView.setLayoutParams(layoutParams);

            if(contextRef.get() == null && context != null) {
                contextRef = new WeakReference<Context>(context);
            }
            if(activityRef.get() == null && activity != null) {
                activityRef = new WeakReference<Activity>(activity);
            }
        }

        public void show() {
            // Uses the outer activity field, not activityRef.
            activity.runOnUiThread(showRunnable);
        }
    }
}
