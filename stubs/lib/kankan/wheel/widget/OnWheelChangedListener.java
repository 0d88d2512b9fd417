// Replacement for the android-wheel library (kankan.wheel.widget), which no registry serves: the listener
// that WheelView calls when its current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
