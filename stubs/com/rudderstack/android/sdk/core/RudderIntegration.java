// Stand-in for the RudderStack SDK (not served by any registry): a device-mode integration factory.
package com.rudderstack.android.sdk.core;

public interface RudderIntegration {
    interface Factory {
        String key();
    }
}
