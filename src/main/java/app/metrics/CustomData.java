package app.metrics;

import android.support.annotation.NonNull;

/**
 * CustomData
 * A single key/value entry of a MetricGroup.
 *
 */

public final class CustomData {

    public final String key;

    /**
     * Recorders handle Boolean, Long, Double, String and Date values; any other type is logged and
     * dropped.
     */
    public final Object value;

    /**
     * Instantiates a new Custom data.
     *
     * @param aValue         the a value
     * @param aKey           the a key
     */
    public CustomData(@NonNull Object aValue, @NonNull String aKey) {
        key = aKey;
        value = aValue;
    }

    @Override
    public final String toString() {
        return "CustomData{"
                + "key='"
                + key
                + '\''
                + ", value="
                + value
                + ", aggregationType="
                + android.support.v7.widget.IntConstants.aggregationTypeName(1)
                + '}';
    }
}
