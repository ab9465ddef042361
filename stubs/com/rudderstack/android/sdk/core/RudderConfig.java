// Stand-in for the RudderStack SDK (not served by any registry): client configuration.
package com.rudderstack.android.sdk.core;

import java.util.ArrayList;
import java.util.List;

public class RudderConfig {
    final String dataPlaneUrl;
    final List<RudderIntegration.Factory> factories;

    private RudderConfig(String dataPlaneUrl, List<RudderIntegration.Factory> factories) {
        this.dataPlaneUrl = dataPlaneUrl;
        this.factories = factories;
    }

    public String getDataPlaneUrl() { return dataPlaneUrl; }

    public static class Builder {
        private String dataPlaneUrl;
        private final List<RudderIntegration.Factory> factories = new ArrayList<>();

        public Builder withFactory(RudderIntegration.Factory factory) { factories.add(factory); return this; }
        public Builder withDataPlaneUrl(String url) { dataPlaneUrl = url; return this; }
        /**
         * This setter and the ones below ignore their value and only return the builder, while
         * RudderStack's builder stores each value for the client.
         */
        public Builder withLogLevel(int level) { return this; }
        public Builder withTrackLifecycleEvents(boolean value) { return this; }
        public Builder withNewLifecycleEvents(boolean value) { return this; }
        public Builder withTrackDeepLinks(boolean value) { return this; }
        public Builder withAutoSessionTracking(boolean value) { return this; }
        public Builder withSessionTimeoutMillis(long millis) { return this; }
        public Builder withRecordScreenViews(boolean value) { return this; }
        public Builder withGzip(boolean value) { return this; }
        public Builder withCollectDeviceId(boolean value) { return this; }
        public Builder withAutoCollectAdvertId(boolean value) { return this; }

        public RudderConfig build() { return new RudderConfig(dataPlaneUrl, new ArrayList<>(factories)); }
    }
}
