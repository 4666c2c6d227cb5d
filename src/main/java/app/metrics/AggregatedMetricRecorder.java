/*
 * Keeps one Minerva aggregated event per metric ID and folds each added MetricGroup into it, so
 * groups that share an ID are merged before upload. add works out the ID, then either extends the
 * pending event or builds and stores a new one, and sets hasPending. The base class's periodic
 * task later calls flushBatch, and shutdown calls flushAll. Both drain pending in insertion order
 * and record each event with the client. In this file, each access to pending runs under this
 * recorder's monitor.
 */
package app.metrics;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.amazon.minerva.client.api.AggregatedMetricEvent;
import com.amazon.minerva.client.api.AggregationType;
import com.amazon.minerva.client.api.AmazonMinerva;
import com.amazon.minerva.client.api.MetricEvent;
import com.amazon.minerva.client.api.Predefined;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import logging.Logs;

public final class AggregatedMetricRecorder extends BaseMetricRecorder<String, AggregatedMetricEvent> {

    public AggregatedMetricRecorder(@NonNull AmazonMinerva amazonminerva) {

        super(amazonminerva);
    }

    /**
     * Copies each entry into the event according to the runtime type of its value. Long and Double
     * values go through the aggregated adders with SIMPLE_SUM, while Boolean, String and Date
     * values are added as plain fields. Any other type is skipped. The list is read in order, so a
     * repeated key is passed to the event once for each occurrence.
     */
    public static void addAggregatedCustomData(@NonNull AggregatedMetricEvent aggMetricEvent, List<CustomData> dataList) {
        for (CustomData customDatum : dataList) {
            String key = customDatum.key;
            // The same aggregation type is used for every numeric entry, because CustomData
            // carries no aggregation choice of its own.
            AggregationType aggregationType = AggregationType.SIMPLE_SUM;
            Object customValue = customDatum.value;
            if (customValue instanceof Boolean)
                aggMetricEvent.addBoolean(key, (Boolean) customValue);
            else if (customValue instanceof Long) {
                aggMetricEvent.addAggregatedLong(key, (Long) customValue, aggregationType);
            } else if (customValue instanceof Double)
                aggMetricEvent.addAggregatedDouble(key, (Double) customValue, aggregationType);
            else if (customValue instanceof String)
                aggMetricEvent.addString(key, (String) customValue);
            else if (customValue instanceof Date)
                aggMetricEvent.addTimestamp(key, (Date) customValue);
            else {
                // An unsupported value is dropped without any exception; the warning is written
                // only when logging is enabled.
                if (Logs.loggingEnabled)
                    Log.w("c", "addCustomDataToMetricEvent: passed in unsupported data");
            }
        }
    }

    @Override
    public final void add(@NonNull MetricGroup metricGroup) {
        synchronized (this) {
                // Groups with the same schema ID and group name share an ID and so merge. A group
                // flagged randomId or unaggregated gets a fresh UUID, so it always takes the
                // new-event branch below.
                String metricId = BaseMetricRecorder.getMetricId(metricGroup);

                if (pending.containsKey(metricId)) {
                    AggregatedMetricEvent currentAggregatedMetric = pending.get(metricId);
                    // The existing event receives this group's values on top of what earlier
                    // groups with the same ID added.
                    addAggregatedCustomData(currentAggregatedMetric, Collections.unmodifiableList(metricGroup.customData));
                    // Adds predefined events to any currently existing aggregation
                    Set<Predefined> predefinedSet = Collections.unmodifiableSet(metricGroup.predefined);
                    Iterator<Predefined> customIterator = predefinedSet.iterator();
                    // The update clause runs after the body has assigned predefined, so each
                    // element of the set is added once; an empty set adds nothing.
                    for (Predefined predefined; customIterator.hasNext(); currentAggregatedMetric.addPredefined(predefined)) {
                        predefined = (Predefined) customIterator.next();
                    }

                } else {
                    // Creates a new metric aggregation
                    AggregatedMetricEvent newAggregatedMetric = new AggregatedMetricEvent((String) metricGroup.groupName, metricGroup.schemaId, metricGroup.schemaVersion);
                    addAggregatedCustomData(newAggregatedMetric, Collections.unmodifiableList(metricGroup.customData));

                    Set<Predefined> predefinedSet = Collections.unmodifiableSet(metricGroup.predefined);
                    Iterator<Predefined> customIterator = predefinedSet.iterator();
                    for (Predefined predefined; customIterator.hasNext(); newAggregatedMetric.addPredefined(predefined)) {
                        predefined = (Predefined) customIterator.next();
                    }

                    // The event is stored only after it is filled. Merges into an existing ID
                    // never re-insert it, so the map keeps its first-insertion position and
                    // draining handles the oldest IDs first.
                    pending.put(metricId, newAggregatedMetric);
                }

                synchronized (this) {
                    // Setting the flag lets the next periodic postPending flush; without it,
                    // queued events would wait.
                    hasPending = true;
                }
        }
    }

    @Override
    public final synchronized void flushAll() {
        // Passing the full size makes drainEntries remove every entry in one pass.
        int limit = pending.size();
        postAggregated(limit);
    }

    @Override
    @WorkerThread
    public final synchronized void flushBatch() {
        // Each periodic tick records at most 15 IDs. Any extra IDs stay pending, and hasPending
        // stays set for the next tick.
        int limit = 15;
        postAggregated(limit);
    }

    public final synchronized void postAggregated(int limit) {
        Logs.info("c", "Posting periodic metrics : " + pending);
        // drainEntries has already removed these entries from pending, so each event is recorded
        // at most once per drain.
        ArrayList drainEntries = drainEntries(limit);
        Iterator iterator = drainEntries.iterator();
        do {
            if (!iterator.hasNext()) {
                return;
            }
            Object entry = iterator.next();
            // Null entries or null events are skipped rather than passed to the client.
            if (entry != null && ((Map.Entry) entry).getValue() != null) {
                MetricEvent metricEvent = (MetricEvent) ((Map.Entry) entry).getValue();
                AmazonMinerva amazonminerva = client;
                amazonminerva.record(metricEvent);
            }
        } while (true);
    }

}
