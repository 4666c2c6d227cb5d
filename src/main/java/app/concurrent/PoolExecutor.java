/*
 * A final BaseExecutor subclass, restricted to the library group, whose instances each carry their
 * own public lock object, created once per instance and never replaced.
 */
package app.concurrent;

import android.support.annotation.RestrictTo;

import java.util.concurrent.Executors;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class PoolExecutor extends BaseExecutor
{
    // ================================================================================
    // Properties
    // ================================================================================
    public final Object lock = new Object();

    public PoolExecutor()
    {
        Executors.newFixedThreadPool(2);
    }
}
