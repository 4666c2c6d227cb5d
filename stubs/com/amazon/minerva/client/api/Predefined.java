// Stand-in for the device maker's com.amazon.minerva.client.api.Predefined: device facts the
// metrics service adds to an event.
package com.amazon.minerva.client.api;

public enum Predefined {
    BUILD_TYPE, DEVICE_LANGUAGE, SOFTWARE_VERSION, PLATFORM, MODEL, HARDWARE, DEVICE_TYPE, TIME_ZONE,
    MARKETPLACE_ID, COUNTRY_OF_RESIDENCE, OTA_GROUP_NAME, CUSTOMER_ID, DEVICE_ID
}
