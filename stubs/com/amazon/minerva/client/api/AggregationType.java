// Stand-in for the device maker's com.amazon.minerva.client.api.AggregationType.
package com.amazon.minerva.client.api;

public enum AggregationType {
    SIMPLE_SUM
}
