// Stand-in for the device maker's metrics event com.amazon.minerva.client.api.MetricEvent: keeps
// the values added, by key.
package com.amazon.minerva.client.api;

import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MetricEvent {
    public final String groupName;
    public final String schemaId;
    public final int schemaVersion;
    public final Map<String, Object> values = new LinkedHashMap<>();
    public final Set<Predefined> predefined = EnumSet.noneOf(Predefined.class);

    public MetricEvent(String groupName, String schemaId, int schemaVersion) {
        this.groupName = groupName;
        this.schemaId = schemaId;
        this.schemaVersion = schemaVersion;
    }

    public void addBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void addLong(String key, long value) {
        values.put(key, value);
    }

    public void addDouble(String key, double value) {
        values.put(key, value);
    }

    public void addString(String key, String value) {
        values.put(key, value);
    }

    public void addTimestamp(String key, Date value) {
        values.put(key, value);
    }

    public void addPredefined(Predefined value) {
        predefined.add(value);
    }

    @Override
    public String toString() {
        return groupName + "/" + schemaId + values + predefined;
    }
}
