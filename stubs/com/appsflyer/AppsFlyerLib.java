// Stand-in for the AppsFlyer SDK (not served by any registry). It records what it is given and
// plays the attribution service's part on this device: start() reports the install's conversion
// data (an install with no campaign link is organic; is_first_launch is true on the first start
// only), and performOnDeepLinking resolves the opening link from its own query parameters
// (deep_link_value, deep_link_sub1, media_source, ...) into a deep link result.
package com.appsflyer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;

public final class AppsFlyerLib {
    private static AppsFlyerLib instance;

    /** Every call, as "method args", for a run or a test to read. */
    public final List<String> recorded = Collections.synchronizedList(new ArrayList<>());
    private String devKey;
    private String oneLinkTemplate;
    private String customerUserId;
    private AFLogger.LogLevel logLevel = AFLogger.LogLevel.NONE;
    private DeepLinkListener deepLinkListener;
    private AppsFlyerConversionListener conversionListener;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) instance = new AppsFlyerLib();
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        if (listener != null) conversionListener = listener;
        recorded.add("init " + devKey);
        return this;
    }

    public void setLogLevel(AFLogger.LogLevel level) { this.logLevel = level; }

    public void setAppInviteOneLink(String templateId) {
        oneLinkTemplate = templateId;
        recorded.add("setAppInviteOneLink " + templateId);
    }

    public String getAppInviteOneLink() { return oneLinkTemplate; }

    public void setCustomerUserId(String id) {
        customerUserId = id;
        recorded.add("setCustomerUserId " + id);
    }

    public void subscribeForDeepLink(DeepLinkListener listener) { deepLinkListener = listener; }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    public void start(Context context) {
        if (devKey == null || devKey.isEmpty()) {
            recorded.add("start refused: no dev key");
            return;
        }
        recorded.add("start");
        reportConversion(context);
    }

    /** The data arrives after start() returns, for the listener registered by then. */
    private void reportConversion(Context context) {
        SharedPreferences prefs = prefs(context);
        boolean firstLaunch = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).apply();
        Map<String, Object> data = new HashMap<>();
        data.put("af_status", "Organic");
        data.put("is_first_launch", firstLaunch);
        new Handler(Looper.getMainLooper()).post(() -> {
            AppsFlyerConversionListener listener = conversionListener;
            if (listener != null) listener.onConversionDataSuccess(data);
        });
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = prefs(context);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(UUID.randomUUID().getLeastSignificantBits());
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public void performOnDeepLinking(Intent intent, Context context) {
        Uri data = intent == null ? null : intent.getData();
        recorded.add("performOnDeepLinking " + data);
        DeepLinkListener listener = deepLinkListener;
        if (listener == null || data == null) return;
        JSONObject clickEvent = new JSONObject();
        try {
            clickEvent.put("link", data.toString());
            for (String name : data.getQueryParameterNames()) clickEvent.put(name, data.getQueryParameter(name));
        } catch (org.json.JSONException ignored) {
        }
        DeepLinkResult.Status status = clickEvent.has("deep_link_value") ? DeepLinkResult.Status.FOUND : DeepLinkResult.Status.NOT_FOUND;
        listener.onDeepLinking(new DeepLinkResult(status, new DeepLink(clickEvent), null));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("appsflyer-standin", Context.MODE_PRIVATE);
    }
}
