// Stand-in for the RudderStack SDK (not served by any registry): records the track, identify and
// screen calls it is given (with their options), keeps an anonymous id per device, and calls an
// integration's ready callback for the factories that its config names.
package com.rudderstack.android.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class RudderClient {
    public interface Callback {
        void onReady(Object instance);
    }

    private static RudderClient instance;

    /** Every call, as "track name {props} opts", for a run or a test to read. */
    public final List<String> recorded = Collections.synchronizedList(new ArrayList<>());
    private final String writeKey;
    private final RudderConfig config;
    private final String anonymousId;

    private RudderClient(Context context, String writeKey, RudderConfig config) {
        this.writeKey = writeKey;
        this.config = config;
        SharedPreferences prefs = context.getSharedPreferences("rudder-standin", Context.MODE_PRIVATE);
        String id = prefs.getString("anonymousId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("anonymousId", id).apply();
        }
        this.anonymousId = id;
    }

    public static synchronized RudderClient getInstance(Context context, String writeKey, RudderConfig config) {
        if (instance == null) instance = new RudderClient(context.getApplicationContext(), writeKey, config);
        return instance;
    }

    public String getAnonymousId() { return anonymousId; }

    public void track(String event, RudderProperty property, RudderOption option) {
        recorded.add("track " + event + " " + property + (option == null ? "" : " " + option));
    }

    public void identify(String userId, RudderTraits traits, RudderOption option) {
        recorded.add("identify " + userId + " " + traits + (option == null ? "" : " " + option));
    }

    public void screen(String name, RudderProperty property, RudderOption option) {
        recorded.add("screen " + name + " " + property + (option == null ? "" : " " + option));
    }

    public void onIntegrationReady(String key, Callback callback) {
        for (RudderIntegration.Factory factory : config.factories) {
            if (factory.key().equals(key)) {
                callback.onReady(factory);
                return;
            }
        }
    }
}
