/*
 * start() runs the queued tasks in the order they were added. Each one runs onPreExecute on the
 * main thread, then doInBackground on one worker thread shared by all runners, then onResult back
 * on the main thread.
 */
package est.taxi.android.utils.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import est.taxi.android.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Runs BackgroundTasks one after another on a worker thread, handing each result to the main thread
public class TaskRunner {
    /**
     * The executor is static and has one thread, so background work from every runner in the
     * process runs one task at a time.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BackgroundTask<?>> tasks = new ArrayList<>();

    public TaskRunner(Context context) {
        this.context = context;
    }

    public TaskRunner run(BackgroundTask<?> task) {
        tasks.add(task);
        return this;
    }

    public void start() {
        for (BackgroundTask<?> task : tasks) {
            execute(task);
        }
        // The queue is cleared after posting, so calling start again doesn't run the same tasks
        // twice.
        tasks.clear();
    }

    private <T> void execute(final BackgroundTask<T> task) {
        // Posting, rather than calling directly, makes onPreExecute run on the main thread even
        // when start is called from another thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                task.onPreExecute();
                EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final T result = task.doInBackground();
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    task.onResult(result);
                                }
                            });
                        } catch (Exception e) {
                            Logger.logException("TaskRunner", "task failed", e);
                        }
                    }
                });
            }
        });
    }
}
