/*
 * Owns the process-wide recorder and the single MetricsManager instance. initialize creates the
 * manager once; its constructor builds a Minerva client and picks the aggregated or plain recorder
 * based on a system-feature check. scheduleMetricRecording hands a group to that recorder and then
 * empties the group so callers can reuse it. addCustomDataToEvent is the plain recorder's merge
 * step: it turns several queued groups into one MetricEvent, summing numeric values per key.
 */
package app.metrics;

import android.content.Context;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.amazon.minerva.client.api.AmazonMinerva;
import com.amazon.minerva.client.api.AmazonMinervaClientBuilder;
import com.amazon.minerva.client.api.MetricEvent;
import com.amazon.minerva.client.api.Predefined;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import amazon.fluid.widget.IntEnums;
import logging.Logs;

/**
 * Our internal manager of metrics. Handles several MetricGroup objects
 * at a time.
 * <p>
 */

public final class MetricsManager {
    /**
     * Static, so it is shared by all instances; each MetricsManager construction replaces it.
     */
    public static BaseMetricRecorder recorder;

    /**
     * Null until init2 runs; set only once.
     */
    public static MetricsManager instance;

    public MetricsManager(Context context) {
        AmazonMinerva amazonminerva;
        amazonminerva = (AmazonMinervaClientBuilder.standard(context).withRegion("us-east-1")).build();
        boolean hasSystemFeature = context.getPackageManager().hasSystemFeature("com.fireos.sdk.minerva", 8);
        Logs.info("b", "supports agg metrics is " + hasSystemFeature);
        // When the feature is reported, aggregation happens on the client side through
        // AggregatedMetricRecorder; otherwise PlainMetricRecorder merges groups itself when
        // flushing.
        recorder = hasSystemFeature ? new AggregatedMetricRecorder(amazonminerva) : new PlainMetricRecorder(amazonminerva);

    }

    /**
     * Collects Long and Double values from every group into per-key lists, so equal keys across
     * groups are combined, and adds the other supported types directly. Each group's predefined
     * events are added as the groups are visited. After all groups are read, one summed value is
     * written per numeric key.
     */
    public static void addCustomDataToEvent(@NonNull List<MetricGroup> metricsList, MetricEvent mMetricEvent) {
        Map<String, List<CustomData>> customDoubles = new HashMap<>();
        Map<String, List<CustomData>> customLongs = new HashMap<>();

        for (MetricGroup metricGroup : metricsList) {
            List<CustomData> data = Collections.unmodifiableList(metricGroup.customData);
            for (CustomData customDatum : data) {
                Object customValue = customDatum.value;
                String dataKey = customDatum.key;
                // Long and Double are matched first here, so numeric values always go to the
                // per-key lists rather than straight to the event.
                if (customValue instanceof Long) {
                    if (customLongs.containsKey(dataKey)) {
                        customLongs.get(dataKey).add(customDatum);
                    } else {
                        List<CustomData> customDataList = new ArrayList<>();
                        customDataList.add(customDatum);

                        customLongs.put(dataKey, customDataList);
                    }
                } else if (customValue instanceof Double) {
                    if (customDoubles.containsKey(dataKey)) {
                        customDoubles.get(dataKey).add(customDatum);
                    } else {
                        List<CustomData> customDataList = new ArrayList<>();
                        customDataList.add(customDatum);

                        customDoubles.put(dataKey, customDataList);
                    }
                } else if (customValue instanceof Boolean)
                    mMetricEvent.addBoolean(dataKey, (Boolean) customValue);
                else if (customValue instanceof Long)
                    mMetricEvent.addLong(dataKey, (Long) customValue);
                else if (customValue instanceof Double)
                    mMetricEvent.addDouble(dataKey, (Double) customValue);
                else if (customValue instanceof String)
                    mMetricEvent.addString(dataKey, (String) customValue);
                else if (customValue instanceof Date)
                    mMetricEvent.addTimestamp(dataKey, (Date) customValue);
                else {
                    if (Logs.loggingEnabled)
                        Log.w("b", "addCustomDataToMetricEvent: passed in unsupported data");
                }
            }
            // Uses the same loop form as the recorders, adding each predefined event once per
            // group; duplicates across groups are passed to the event again.
            Set<Predefined> predefinedSet = Collections.unmodifiableSet(metricGroup.predefined);
            Iterator<Predefined> iterator = predefinedSet.iterator();
            for (Predefined predefined; iterator.hasNext(); mMetricEvent.addPredefined(predefined)) {
                predefined = iterator.next();
            }
        }
        Collection<List<CustomData>> customDoublesIterator = customDoubles.values();
        for (List<CustomData> customDataList : customDoublesIterator) {

            if (customDataList.isEmpty()) {
                continue;
            }

            // Every entry in a list has the same key, so the first one supplies it.
            CustomData data = customDataList.get(0);

            double sum = 0;
            long count = 0;
            for (CustomData customData : customDataList) {
                // Example: values 1.5 and 2.5 under one key give count 2 and sum 4.0.
                double bufferCustomData = (double) customData.value;
                count++;
                sum += bufferCustomData;
            }
            // The first branch writes the sum. The second writes the mean, with NaN if nothing was
            // counted.
            if (IntEnums.equal(1, 1)) {
                mMetricEvent.addDouble(data.key, sum);
            } else if (IntEnums.equal(1, 2)) {
                mMetricEvent.addDouble(data.key, count == 0L ? Double.NaN : (sum / count));
            }

        }

        // The same variable is reused to walk the Long lists.
        customDoublesIterator = customLongs.values();

        for (List<CustomData> customDataList : customDoublesIterator) {

            if (customDataList.isEmpty()) {
                continue;
            }

            CustomData d = customDataList.get(0);

            long sum = 0;
            long count = 0;
            for (CustomData dataItem : customDataList) {
                // Long sums follow Java arithmetic, so a total past Long.MAX_VALUE wraps around.
                long bufferCustomData = (long) dataItem.value;
                count++;
                sum += bufferCustomData;
            }

            if (IntEnums.equal(1, 1)) {
                mMetricEvent.addLong(d.key, sum);
            } else if (IntEnums.equal(1, 2)) {
                // The mean uses integer division, which truncates. Example: values 3 and 4 give a
                // sum of 7 and a mean of 3.
                mMetricEvent.addLong(d.key, count == 0L ? 0L : (sum / count));
            }

        }
    }


    @AnyThread
    @Nullable
    public static synchronized MetricsManager getInstance() {
        // Returns null until initialize or init2 has run.
        Logs.info("b", "getInstance called returning " + instance);
        return instance;
    }

    /**
     * Creates the {@link MetricsManager} instance if it does not exist yet.
     *
     * @param context Context of where use the MetricsManager
     */
    @AnyThread
    public static synchronized void init2(@NonNull Context context) {
        Logs.info("b", "init called with context " + context + " looper " + null + " interval " + null);
        // Only the first call builds the manager; later calls, and their contexts, have no effect.
        if (instance == null) {

            MetricsManager managerInstance = new MetricsManager(context);
            Logs.info("b", "setA11yMetrics called with " + managerInstance);
            instance = managerInstance;
        }
    }

    /**
     * This method is to prepare {@link MetricsManager}.
     * This method is responsible for creating {@link MetricsManager} instance.
     * This method must be called before sending metrics.
     *
     * @param context the Context of using this method.
     */
    @AnyThread
    public static synchronized void initialize(@NonNull Context context) {
        init2(context);
    }

    /**
     * Schedule the current metrics for recording.
     *
     * @param mMetricGroup Represents a group of metrics with the same schema id.
     */
    @AnyThread
    public synchronized void scheduleMetricRecording(@NonNull MetricGroup mMetricGroup) {
        // The static recorder stays null until a MetricsManager has been constructed.
        if (recorder == null) {
            if (Logs.loggingEnabled) {
                Log.e("b", "Metrics have not been initialized. Please call init().");
            }
            return;
        }

        Logs.info("b", "scheduleMetricRecording called with event " + mMetricGroup);
        // The group is handed over before clearing. PlainMetricRecorder queues copies of both
        // collections, so the clear below does not empty what it stored.
        recorder.add(mMetricGroup);
        // Locks the same monitor as MetricGroup's synchronized adders, so a concurrent add cannot
        // interleave with the clearing.
        synchronized (mMetricGroup) {
            mMetricGroup.customData.clear();
            mMetricGroup.predefined.clear();
        }
    }

}
