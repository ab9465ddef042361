// Stand-in for the AppsFlyer SDK (not served by any registry): the conversion listener.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> data);
    void onConversionDataFail(String error);
    void onAppOpenAttribution(Map<String, String> data);
    void onAttributionFailure(String error);
}
