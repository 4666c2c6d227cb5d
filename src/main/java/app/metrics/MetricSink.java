/*
 * Receives metric groups to be recorded later; both recorders implement it.
 */
package app.metrics;

public interface MetricSink {
    void add(MetricGroup metricGroup);
}
