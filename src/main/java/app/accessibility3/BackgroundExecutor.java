package app.accessibility3;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import accessibility.tasks.ServiceLifecycleTask;
import accessibility.tasks.ServiceTask;
import app.dialogs.BuildUtils;
import app.dialogs.Deadline;

import java.util.concurrent.TimeUnit;

/**
 * Background handler thread for off-UI thread tasks.
 */
public final class BackgroundExecutor {
    public static final boolean debug = BuildUtils.isDevBuild;
    /**
     * Upper bound on each executeAndWait block: 2000 ms.
     */
    public static final long timeoutMillis = TimeUnit.SECONDS.toMillis(2);

    /**
     * Monitor shared by executeAndWait and the ServiceTask it posts.
     */
    @NonNull
    public final BackgroundExecutor self = this;

    @NonNull
    public final HandlerThread thread;
    @NonNull
    public final Handler handler;

    @AnyThread
    public BackgroundExecutor() {
        thread = new HandlerThread("LoganWorkerThread");
        thread.start();

        handler = new Handler(this.thread.getLooper());
    }

    /**
     * Post a generic {@link Runnable} to the worker thread.
     *
     * @param r The {@link Runnable} instance.
     */
    @AnyThread
    public final void post(@NonNull Runnable r) {
        handler.post(r);
    }

    /**
     * Post a task to the worker thread and wait until it signals completion or
     * {@link #timeoutMillis} elapses.
     * <p>
     * When called from the worker thread itself, nothing is posted and the method returns at once.
     *
     * @param task The {@link ServiceLifecycleTask} instance to execute and wait for.
     * @throws InterruptedException if the waiting thread is interrupted.
     */
    @AnyThread
    public final void executeAndWait(@NonNull ServiceLifecycleTask task) throws InterruptedException {
        // Do not allow waiting for the runnable to return from within Logan's thread
        if (Thread.currentThread() == thread) {
            if (debug) {
                Log.w("LoganWorkerThread", "executeAndWait called from the worker thread, skipping");
            }

            return;
        }

        // Deadline tracking exists only in dev builds. d stays null otherwise, and check is gated
        // on the same flag.
        Deadline d = debug ? new Deadline(timeoutMillis) : null;

        // Posting while holding self means a completion notify that synchronizes on self cannot
        // happen before wait begins.
        synchronized (self) {
            handler.post(new ServiceTask(self, task, 3));

            // Will be notified by the task above when it's done, or it will time out
            self.wait(timeoutMillis);
        }

        // wait returns the same way on a timeout as on completion. Only dev builds check the
        // deadline afterwards.
        if (debug) {
            d.check();
        }
    }
}
