// Stand-in for RudderStack's AppsFlyer integration (not served by any registry): the factory that
// the client config names; the integration is ready once the client is built.
package com.rudderstack.android.integrations.appsflyer;

import com.rudderstack.android.sdk.core.RudderIntegration;

public final class AppsFlyerIntegrationFactory implements RudderIntegration.Factory {
    public static final RudderIntegration.Factory FACTORY = new AppsFlyerIntegrationFactory();

    @Override public String key() { return "AppsFlyer"; }
}
