package est.auth.Inner.callbacks;

public interface StepCallback {

    void onStart();

    void onNext();

    void onFinish();
}
