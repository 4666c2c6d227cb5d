package app.metrics2;

import androidx.annotation.NonNull;

import app.metrics.MetricGroup;

import java.util.Iterator;
import java.util.Map;

public final class GestureMetrics extends MetricsRecorder {
    /**
     * Adds values to GestureCount, Component and PageContext.
     *
     * @param component  name of the component which gestures were related to
     * @param gestureMap A mapping of page contexts to integer gesture counts.
     */
    public static void recordGestures(String component, @NonNull Map gestureMap) {
        MetricGroup gestureEvent = createEvent("ojoi/2/02330410", "yh7eidcy");
        // Values must be non-null Integer. Each entry re-adds the same three field names to one
        // event; an empty map still submits the base fields.
        Iterator<Map.Entry<String, Integer>> gestureItr = gestureMap.entrySet().iterator();
        while (gestureItr.hasNext()) {
            Map.Entry<String, Integer> entry = gestureItr.next();
            gestureEvent.addLong("GestureCount", (long) entry.getValue().intValue());
            gestureEvent.addString("Component", component);
            gestureEvent.addString("PageContext", entry.getKey());
        }

        submitEvent(gestureEvent, null);
    }
}
