/*
 * Empty abstract base that PoolExecutor and TaskExecutors extend, visible only within the library
 * group.
 */
package app.concurrent;

import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class BaseExecutor {}
