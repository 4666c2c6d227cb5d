/*
 * Queues copies of metric groups in a list per metric ID and, when flushing, turns each list into
 * one MetricEvent. The event's name, schema and version come from the list's first group.
 * MetricsManager.addCustomDataToEvent merges every group's data into it, and the client records
 * the event. Periodic ticks flush 15 IDs at a time, while shutdown flushes all of them.
 */
package app.metrics;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.amazon.minerva.client.api.AmazonMinerva;
import com.amazon.minerva.client.api.MetricEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@SuppressLint("ObsoleteSdkInt")
public final class PlainMetricRecorder extends BaseMetricRecorder<String, List<MetricGroup>> {

    public PlainMetricRecorder(@NonNull AmazonMinerva amazonminerva) {

        super(amazonminerva);
    }

    @Override
    public final void add(@NonNull MetricGroup metricGroup) {
        synchronized (this) {
                String metricId = BaseMetricRecorder.getMetricId(metricGroup);
                // The copy holds new collections, so scheduleMetricRecording can clear the
                // caller's group without affecting what is queued.
                MetricGroup copy = new MetricGroup(metricGroup.groupName, metricGroup.schemaId, metricGroup.schemaVersion, new HashSet<>(Collections.unmodifiableSet(metricGroup.predefined)), new ArrayList<>(Collections.unmodifiableList(metricGroup.customData)));


                // Groups that share an ID accumulate in one list. Example: two groups each adding
                // a long "count" of 1 become a single event with count 2.
                if (pending.containsKey(metricId)) {
                    // Use copy metric group instead of actual metric group
                    pending.get(metricId).add(copy);
                } else {
                    // Use copy metric group instead of actual metric group
                    List<MetricGroup> metricsList = new ArrayList<>();
                    metricsList.add(copy);
                    pending.put(metricId, metricsList);
                }
                synchronized (this) {
                    hasPending = true;
                }
        }
    }

    @Override
    public final synchronized void flushAll() {
        int limit = pending.size();
        postPlain(limit);
    }

    @Override
    @WorkerThread
    public final synchronized void flushBatch() {
        // At most 15 IDs per periodic tick; the remaining IDs wait for later ticks.
        int limit = 15;
        postPlain(limit);
    }

    public final synchronized void postPlain(int limit) {
        ArrayList drainEntries = drainEntries(limit);

        for (Object o : drainEntries) {
            Map.Entry<String, List<MetricGroup>> metricsListEntry = (Map.Entry) o;
            List<MetricGroup> metricsList = metricsListEntry.getValue();

            if (metricsList != null && !metricsList.isEmpty()) {
                // Every group in the list shares the ID; when randomId is not set, the ID is built
                // from schema ID and group name, so the first group can describe the event.
                MetricGroup metricGroup = metricsList.get(0);
                String groupName = metricGroup.groupName;
                String schemaId = metricGroup.schemaId;
                int schemaVersion = metricGroup.schemaVersion;
                MetricEvent mMetricEvent = new MetricEvent(groupName, schemaId, schemaVersion);

                // Merging happens only now, at flush time, so all groups queued under the ID since
                // the last drain go into one record call.
                MetricsManager.addCustomDataToEvent(metricsList, mMetricEvent);

                AmazonMinerva amazonminerva = client;
                amazonminerva.record(mMetricEvent);

            }
        }
    }
}
