/*
 * Lazily creates one shared TaskExecutors, and with it one PoolExecutor, using double-checked
 * locking. The volatile field lets most calls return without locking. Only the first callers that
 * find it null synchronize on the class object to create it.
 */
package app.concurrent;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

/**
 * Singleton holder of the shared {@link PoolExecutor}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class TaskExecutors extends BaseExecutor
{
    @NonNull
    public final PoolExecutor executor = new PoolExecutor();

    @NonNull
    public static TaskExecutors getInstance()
    {
        // Fast path: once the instance is published, readers skip the lock entirely.
        if (TaskExecutors.instance != null)
        {
            return TaskExecutors.instance;
        }
        synchronized (TaskExecutors.class)
        {
            // Checked again under the lock, because another thread may have created the instance
            // between the first check and acquiring the lock; without this, two instances could be
            // built.
            if (TaskExecutors.instance == null)
            {
                TaskExecutors.instance = new TaskExecutors();
            }
        }
        return TaskExecutors.instance;
    }

    /**
     * Must stay volatile: double-checked locking relies on it so that another thread never sees a
     * reference to a partly constructed object.
     */
    public static volatile TaskExecutors instance = null;
}
