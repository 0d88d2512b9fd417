/*
 * Has completion and cancellation hooks, plus a success hook taking one string whose parameter is
 * named error.
 */
package app.auth.Inner.callbacks;

public interface TextCallback {

    void onComplete();

    void onSuccess(String error);

    void onCancel();
}
