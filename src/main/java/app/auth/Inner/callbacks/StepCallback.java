/*
 * Has three hooks, onStart, onNext and onFinish, none of which takes an argument.
 */
package app.auth.Inner.callbacks;

public interface StepCallback {

    void onStart();

    void onNext();

    void onFinish();
}
