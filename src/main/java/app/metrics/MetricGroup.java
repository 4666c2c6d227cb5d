package app.metrics;

import android.support.annotation.NonNull;

import com.amazon.minerva.client.api.Predefined;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * MetricGroup
 *
 */

public final class MetricGroup {

    /**
     * Custom data.
     */
    @NonNull
    public List<CustomData> customData;

    public final String groupName;
    /**
     * Predefined.
     */
    @NonNull
    public final HashSet<Predefined> predefined;
    public final String schemaId;

    /**
     * A version number for the schema from which the values in `customData`
     * are derived.
     */
    public final int schemaVersion;

    public final boolean unaggregated;

    /**
     * Set when boolean or string data is added; the group then gets a unique metric ID
     * instead of being batched with other events of the same metric group.
     */
    public boolean randomId;

    /**
     * Instantiates a new Metric group.
     *
     * @param groupName  the m group name
     * @param schemaID   the m schema id
     */
    public MetricGroup(String groupName, String schemaID) {
        // Defaults to schema version 100 with an empty, mutable predefined set and custom data
        // list.
        this(groupName, schemaID, 100, new HashSet<>(), new ArrayList<>());
    }

    /**
     * Constructor for MetricGroup if you want to provide a predefined or custom dataset.
     *
     * @param groupName        Your event type
     * @param schemaID         Schema ID
     * @param version          Schema Version number
     * @param predefinedEvents Any predefined events added
     * @param customDataList   Any custom data added
     */
    public MetricGroup(@NonNull String groupName, @NonNull String schemaID, int version, @NonNull HashSet<Predefined> predefinedEvents, @NonNull ArrayList<CustomData> customDataList) {
        this.groupName = groupName;
        schemaId = schemaID;
        schemaVersion = version;

        customData = new ArrayList<>();

        // The given set and list are stored as passed, so the caller's collections are the ones
        // that are later added to and cleared.
        predefined = predefinedEvents;
        customData = customDataList;
        // Every group built here is aggregatable unless boolean or string data sets randomId.
        unaggregated = false;
    }

    /**
     * Add boolean.
     *
     * @param key   the key
     * @param value the value
     */
    public final synchronized void addBoolean(@NonNull String key, boolean value) {
        // With randomId set, getMetricId returns a fresh UUID, so this group is never merged with
        // another pending group.
        randomId = true;
        CustomData customDatum = new CustomData(value, key);
        customData.add(customDatum);
    }

    /**
     * Add long.
     *
     * @param key   the key
     * @param value the value
     */
    public final synchronized void addLong(@NonNull String key, Long value) {

        // Long data leaves randomId unchanged, so groups holding only numbers share the id
        // schemaId#_#groupName and are merged.
        CustomData customDatum = new CustomData(value, key);
        customData.add(customDatum);
    }

    /**
     * Add predefined.
     *
     * @param predefinedEvent the predefined event
     */
    public final synchronized void addPredefined(@NonNull Predefined predefinedEvent) {

        predefined.add(predefinedEvent);
    }

    /**
     * Add string.
     *
     * @param key   the key
     * @param value the value
     */
    public final synchronized void addString(@NonNull String key, String value) {
        randomId = true;
        CustomData customDatum = new CustomData(value, key);
        customData.add(customDatum);
    }

    /**
     * Describes this MetricGroup for logging and debugging.
     *
     * @return String title.
     */
    @NonNull
    @Override
    public final String toString() {
        return "mMetricGroup: " + groupName + " mSchemaID" + schemaId + "mCustomDataList:" + customData.toString();
    }
}
