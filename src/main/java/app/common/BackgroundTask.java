/*
 * Runs a task's three phases across threads and keeps one static count of unfinished tasks, shared
 * by every subclass. execute moves the status from PENDING to RUNNING and raises the count before
 * onPreExecute runs on the calling thread. The background phase then posts onPostExecute through a
 * Handler bound to the main looper, and there the status becomes FINISHED and the count drops.
 * Because execute throws unless the status is PENDING, each task object runs once.
 */
package app.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.ErrorLogger;

/**
 * Work off the main thread: onPreExecute, then doInBackground on the one background thread (so
 * tasks run one after another in the order they were started), then onPostExecute on the main
 * thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Counts tasks that were started but have not finished onPostExecute. execute raises it, and
     * it drops after onPostExecute or when onPreExecute throws.
     */
    private static final AtomicInteger unfinished = new AtomicInteger();

    private volatile TaskStatus status = TaskStatus.PENDING;

    /** True when every started task has finished, its onPostExecute included. */
    public static boolean allFinished() {
        return unfinished.get() == 0;
    }

    public final TaskStatus getStatus() {
        return status;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (status != TaskStatus.PENDING)
            throw new IllegalStateException("A task runs once");
        status = TaskStatus.RUNNING;
        unfinished.incrementAndGet();
        // The Handler is bound to the main looper whatever thread calls execute, so onPostExecute
        // runs on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        try {
            onPreExecute();
        } catch (RuntimeException e) {
            // Undoes the count so allFinished does not stay false. The status stays RUNNING, so
            // the task still cannot be started again.
            unfinished.decrementAndGet();
            throw e;
        }
        EXECUTOR.execute(() -> {
            Result result = null;
            try {
                result = doInBackground(params);
            } catch (RuntimeException e) {
                ErrorLogger.log(e);
            }
            final Result finalResult = result;
            mainHandler.post(() -> {
                try {
                    onPostExecute(finalResult);
                } finally {
                    status = TaskStatus.FINISHED;
                    unfinished.decrementAndGet();
                }
            });
        });
        return this;
    }
}
