// Stand-in for the device maker's metrics client builder
// com.amazon.minerva.client.api.AmazonMinervaClientBuilder.
package com.amazon.minerva.client.api;

import android.content.Context;

public class AmazonMinervaClientBuilder {
    public final Context context;
    public String region;

    AmazonMinervaClientBuilder(Context context) {
        this.context = context;
    }

    public static AmazonMinervaClientBuilder standard(Context context) {
        return new AmazonMinervaClientBuilder(context);
    }

    public AmazonMinervaClientBuilder withRegion(String region) {
        this.region = region;
        return this;
    }

    public AmazonMinerva build() {
        return new AmazonMinerva(region);
    }
}
