/*
 * Shared periodic pipeline for both recorders. It holds the Minerva client, a Handler (the main
 * looper's by default) and an insertion-ordered pending map that subclasses fill in add. The
 * constructor posts the first PeriodicTask. Each run calls postPending(false), which flushes a
 * batch when hasPending is set and always reschedules, giving one flush per interval. shutdown
 * ends this chain by flushing everything, removing queued callbacks and shutting the client down.
 */
package app.metrics;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import com.amazon.minerva.client.api.AmazonMinerva;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import logging.Logs;

public abstract class BaseMetricRecorder<K, V> implements MetricSink {

    /**
     * Five minutes, that is 300000 ms.
     */
    public static final long DEFAULT_INTERVAL = TimeUnit.MINUTES.toMillis(5);

    @NonNull
    public final AmazonMinerva client;

    @NonNull
    public final Handler handler;

    public final long interval;

    public final LinkedHashMap<K, V> pending;

    /**
     * Set by subclass add and cleared by postPending only when the map is empty.
     */
    public volatile boolean hasPending;

    public BaseMetricRecorder(@NonNull AmazonMinerva amazonminerva) {
        this(amazonminerva, new Handler(Looper.getMainLooper()), DEFAULT_INTERVAL);
    }

    public BaseMetricRecorder(
            @NonNull AmazonMinerva amazonminerva, @NonNull Handler handler, long interval) {
        client = amazonminerva;
        this.handler = handler;
        this.interval = interval;
        pending = new LinkedHashMap<>();
        // A non-positive interval falls back to DEFAULT_INTERVAL for each posting.
        if (interval > 0L) {
            // Posting starts as soon as a recorder is built; the first run comes one interval
            // later.
            schedulePosting(interval);
        } else {
            schedulePosting(DEFAULT_INTERVAL);
        }
    }

   public static String getMetricId(MetricGroup metricGroup) {
        if (metricGroup == null) {
            if (Logs.loggingEnabled) {
                Log.w("h", "getMetricID received a null event");
            }
            return "";
        }
        if (metricGroup.randomId || metricGroup.unaggregated) {
            return UUID.randomUUID().toString();
        } else {
            // Example: schema ID "s1" and group name "open" give "s1#_#open".
            return (metricGroup.schemaId + "#_#" + metricGroup.groupName);
        }
    }

    /**
     * Removes up to limit entries from the front of pending, oldest insertion first, and returns
     * them. A limit of zero or less returns an empty list; a limit above the size drains
     * everything.
     */
    public final synchronized ArrayList drainEntries(int limit) {
        int i;
        Iterator iterator;
        ArrayList arraylist;
        arraylist = new ArrayList();
        iterator = pending.entrySet().iterator();
        i = 0;
        while(iterator.hasNext() && i < limit) {
            i++;
            arraylist.add(iterator.next());
            iterator.remove();
        }
        return arraylist;
    }

    public final synchronized void postPending(boolean flushAll) {
        try {
            if (hasPending) {
                if (flushAll) {
                    flushAll();
                } else {
                    flushBatch();
                }
                // The flag is kept when entries remain. Example: with 20 IDs pending, a batch
                // records 15 and the flag stays true for the remaining 5.
                if (pending.isEmpty()) {
                    synchronized (this) {
                        hasPending = false;
                    }
                }
            } else{
                boolean flag = Logs.loggingEnabled;
            }
        }
        catch (Exception exception) {
            // An exception from a flush is caught here; the finally block still reschedules, so
            // one failing tick does not stop posting.
            boolean flag1 = Logs.loggingEnabled;
        } finally {
            schedulePosting(interval > 0L ? interval : DEFAULT_INTERVAL);
        }
    }

    @AnyThread
    public abstract void flushAll();
    @AnyThread
    public abstract void flushBatch();

    @VisibleForTesting
    public final void schedulePosting(long dely) {
        if (dely <= 0L) {
            // Non-positive delays are rejected; callers pass DEFAULT_INTERVAL instead.
            throw new IllegalArgumentException("interval must be positive and non-zero.");
        }

        Logs.info("h", "Scheduling periodic metrics posting. interval=" + dely);
        PeriodicTask periodictask = new PeriodicTask(this, 0);
        // postDelayed returns false when the looper is exiting. In that case no next run is
        // queued, and only a warning is logged.
        boolean flag = handler.postDelayed(periodictask, dely);
        if (!flag && Logs.loggingEnabled) {
            Log.w("h", "metrics periodic record events failed to queue");
        }
    }

    @MainThread
    public final void shutdown() {
        synchronized (this) {
            synchronized (this) {
                postPending(true);
            }

            // Removes the posting that the flush above rescheduled, so posting stops here.
            handler.removeCallbacksAndMessages(null);
            // The client is shut down last, after the final flush has handed every pending event
            // to it.
            client.shutdown();
        }
    }
}
