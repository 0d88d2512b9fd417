package est.auth.callback;

/**
 * Has argument-free start and finish hooks plus an onSuccess that receives a message string.
 */
public interface TextStepCallback {
    void onStart();
    void onSuccess(String message);
    void onFinish();
}
