// Stand-in for the AppsFlyer SDK (not served by any registry): builds an invite link on the
// OneLink template set on AppsFlyerLib, from the values it is given.
package com.appsflyer.share;

import android.content.Context;
import android.net.Uri;
import com.appsflyer.AppsFlyerLib;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the invite link locally as a long URL carrying every set value as a query parameter; no
 * AppsFlyer server is contacted.
 */
public final class LinkGenerator {
    public interface ResponseListener {
        void onResponse(String link);
        void onResponseError(String error);
    }

    private final Map<String, String> params = new LinkedHashMap<>();
    private String brandDomain;
    private String baseDeeplink;

    LinkGenerator() { params.put("pid", "af_app_invites"); }

    public LinkGenerator setChannel(String channel) { params.put("af_channel", channel); return this; }
    public LinkGenerator setCampaign(String campaign) { params.put("c", campaign); return this; }
    public LinkGenerator setReferrerName(String name) { params.put("af_referrer_name", name); return this; }
    public LinkGenerator setReferrerImageURL(String url) { params.put("af_referrer_image_url", url); return this; }
    public LinkGenerator setReferrerCustomerId(String id) { params.put("af_referrer_customer_id", id); return this; }
    public LinkGenerator setBaseDeeplink(String link) { this.baseDeeplink = link; return this; }
    public LinkGenerator setBrandDomain(String domain) { this.brandDomain = domain; return this; }
    public LinkGenerator addParameters(Map<String, String> more) { params.putAll(more); return this; }

    /**
     * Answers the listener on the caller's thread before returning, whereas the AppsFlyer SDK asks
     * its servers for a short link and replies later.
     */
    public void generateLink(Context context, ResponseListener listener) {
        String template = AppsFlyerLib.getInstance().getAppInviteOneLink();
        if (template == null || template.isEmpty()) {
            listener.onResponseError("OneLink template is not set");
            return;
        }
        Uri.Builder uri;
        if (baseDeeplink != null) {
            uri = Uri.parse(baseDeeplink).buildUpon();
        } else {
            uri = new Uri.Builder().scheme("https")
                .authority(brandDomain != null ? brandDomain : "app.onelink.me").appendPath(template);
        }
        String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        if (uid != null) uri.appendQueryParameter("af_referrer_uid", uid);
        for (Map.Entry<String, String> e : params.entrySet()) uri.appendQueryParameter(e.getKey(), e.getValue());
        listener.onResponse(uri.build().toString());
    }
}
