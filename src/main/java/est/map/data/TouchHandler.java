package est.map.data;

import android.view.MotionEvent;

/**
 * Turns two-finger touches into scale and rotation of an object: when a second finger goes down it asks the
 * callback for the object (createState) and its present transform (applyTransform); as the fingers move it
 * scales by the change of their distance and rotates by the change of their angle (onScaleRotate); when the
 * fingers lift it ends (onInputEnd). Single touches are left to the caller unless handleSingleTouch is set.
 */
public class TouchHandler<T> {

    public interface TransformCallback<T> {
        T createState(PointerState ps);

        void applyTransform(T obj, TransformSink out);

        boolean onScaleRotate(T obj, TransformSink out, PointerState ps);

        void onInputEnd(T obj, PointerState ps);
    }

    /** The pointers of the last event: their count, the middle of the first two, their distance and angle (radians). */
    public static class PointerState {
        public int count;
        public float x;
        public float y;
        public float distance;
        public float angle;

        void read(MotionEvent ev) {
            count = ev.getPointerCount();
            x = ev.getX(0);
            y = ev.getY(0);
            distance = 0;
            angle = 0;
            if (count > 1) {
                float dx = ev.getX(1) - x;
                float dy = ev.getY(1) - y;
                x += dx / 2;
                y += dy / 2;
                distance = (float) Math.hypot(dx, dy);
                angle = (float) Math.atan2(dy, dx);
            }
        }
    }

    /** An object's transform: position, scale and rotation (radians). */
    public static class TransformSink {
        private float x;
        private float y;
        private float scale = 1;
        private float rotation;

        public void set(float x, float y, boolean updateScale, float scale, boolean updateScaleXY, float scaleX,
                        float scaleY, boolean updateRotation, float rotation) {
            this.x = x;
            this.y = y;
            if (updateScale) this.scale = scale;
            if (updateRotation) this.rotation = rotation;
        }

        public float getScale() {
            return scale;
        }

        public float getRotation() {
            return rotation;
        }
    }

    private final TransformCallback<T> callback;
    private final boolean handleSingleTouch;
    private final PointerState state = new PointerState();
    private final TransformSink sink = new TransformSink();
    private T target;
    private float startScale;
    private float startRotation;
    private float startDistance;
    private float startAngle;

    public TouchHandler(TransformCallback<T> callback, boolean handleSingleTouch) {
        this.callback = callback;
        this.handleSingleTouch = handleSingleTouch;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (target == null && !handleSingleTouch && ev.getPointerCount() < 2) return false;
        state.read(ev);

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (target != null) callback.onInputEnd(target, state);
            target = null;
            return true;
        }
        if (state.count < 2 || action == MotionEvent.ACTION_POINTER_UP) {
            return true;
        }
        if (target == null || action == MotionEvent.ACTION_POINTER_DOWN) {
            target = callback.createState(state);
            if (target == null) return false;
            callback.applyTransform(target, sink);
            startScale = sink.scale;
            startRotation = sink.rotation;
            startDistance = state.distance;
            startAngle = state.angle;
            return true;
        }
        if (startDistance > 0) {
            sink.set(sink.x, sink.y, true, startScale * state.distance / startDistance, false, 0, 0, true,
                    startRotation + state.angle - startAngle);
            callback.onScaleRotate(target, sink, state);
        }
        return true;
    }
}
