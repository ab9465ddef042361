// Stand-in for Google Mobile Ads (not served by any registry): initialization (its one adapter is
// this stand-in itself, ready), the request configuration and app volume, recorded for a run to read.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reaches no ad server: initialize reports one ready adapter, named for this class, on the main
 * thread, and every call is also logged to recorded, which the real SDK lacks.
 */
public final class MobileAds {
    public static final List<String> recorded = Collections.synchronizedList(new ArrayList<>());
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        recorded.add("initialize");
        Map<String, AdapterStatus> map = new HashMap<>();
        map.put("com.google.android.gms.ads.MobileAds", new AdapterStatus(AdapterStatus.State.READY, "stand-in"));
        InitializationStatus status = new InitializationStatus(map);
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }

    public static RequestConfiguration getRequestConfiguration() { return requestConfiguration; }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
        recorded.add("setRequestConfiguration testDeviceIds=" + configuration.getTestDeviceIds());
    }

    public static void setAppVolume(float volume) {
        recorded.add("setAppVolume " + volume);
    }
}
