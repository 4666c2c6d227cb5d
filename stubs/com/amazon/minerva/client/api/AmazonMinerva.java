// Stand-in for the device maker's metrics client com.amazon.minerva.client.api.AmazonMinerva.
// Off the device there is no metrics service: recorded events are kept in memory so a run can
// read them back.
package com.amazon.minerva.client.api;

import java.util.ArrayList;
import java.util.List;

public class AmazonMinerva {
    public final String region;
    public final List<MetricEvent> recorded = new ArrayList<>();
    public boolean shutdown;

    AmazonMinerva(String region) {
        this.region = region;
    }

    public synchronized void record(MetricEvent event) {
        if (!shutdown) {
            recorded.add(event);
        }
    }

    public synchronized void shutdown() {
        shutdown = true;
    }
}
