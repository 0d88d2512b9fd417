/*
 * Single hook that hands one int value to the implementer.
 */
package est.auth.callback;

public interface IndexCallback {
    void onValue(int value);
}
