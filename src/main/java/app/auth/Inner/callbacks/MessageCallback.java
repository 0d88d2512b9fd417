/*
 * Offers a completion signal and a success hook taking one string, whose parameter is named
 * errorMessage.
 */
package app.auth.Inner.callbacks;

public interface MessageCallback {

    void onComplete();

    void onSuccess(String errorMessage);
}
