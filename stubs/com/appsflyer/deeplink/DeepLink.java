// Stand-in for the AppsFlyer SDK (not served by any registry): a resolved deep link, made from the
// query parameters of the link that opened the app.
package com.appsflyer.deeplink;

import org.json.JSONObject;

public final class DeepLink {
    private final JSONObject clickEvent;

    public DeepLink(JSONObject clickEvent) { this.clickEvent = clickEvent; }

    public String getDeepLinkValue() { return clickEvent.optString("deep_link_value", null); }

    public JSONObject getClickEvent() { return clickEvent; }

    @Override public String toString() { return clickEvent.toString(); }
}
