// Stand-in for the AppsFlyer SDK (not served by any registry): the deep link listener.
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult result);
}
