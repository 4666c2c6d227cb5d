// Stand-in for the device maker's metrics event com.amazon.minerva.client.api.AggregatedMetricEvent:
// numbers added again under the same key are summed.
package com.amazon.minerva.client.api;

public class AggregatedMetricEvent extends MetricEvent {

    public AggregatedMetricEvent(String groupName, String schemaId, int schemaVersion) {
        super(groupName, schemaId, schemaVersion);
    }

    public void addAggregatedLong(String key, long value, AggregationType type) {
        final Object old = values.get(key);
        values.put(key, old instanceof Long ? (Long) old + value : value);
    }

    public void addAggregatedDouble(String key, double value, AggregationType type) {
        final Object old = values.get(key);
        values.put(key, old instanceof Double ? (Double) old + value : value);
    }
}
