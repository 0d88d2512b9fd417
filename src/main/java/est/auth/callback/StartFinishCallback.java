package est.auth.callback;

/**
 * Two argument-free hooks, onStart and onFinish, that carry no result or error.
 */
public interface StartFinishCallback {
    void onStart();
    void onFinish();
}
