package est.taxi.android.utils.tasks;

import android.os.Bundle;

// A job for TaskRunner: onPreExecute and onResult run on the main thread, doInBackground on a worker
public abstract class BackgroundTask<T> {
    private final Bundle args;

    public BackgroundTask(Bundle args) {
        this.args = args;
    }

    public Bundle getArgs() {
        return args;
    }

    public void onPreExecute() {
    }

    public abstract T doInBackground();

    public void onResult(T result) {
    }
}
