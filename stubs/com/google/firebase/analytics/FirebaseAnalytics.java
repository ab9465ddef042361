// Stand-in for Firebase Analytics (not served by any registry): records the events, user id and
// user properties that it is given, in order, for a run or a test to read.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** Every call as "logEvent name {params}", "setUserId id", "setUserProperty key=value". */
    public final List<String> recorded = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String> userProperties = Collections.synchronizedMap(new LinkedHashMap<>());
    private final String appInstanceId = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) for (String key : params.keySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(key).append('=').append(params.get(key));
        }
        recorded.add("logEvent " + name + " {" + sb + "}");
    }

    public void setUserId(String id) { recorded.add("setUserId " + id); }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
        recorded.add("setUserProperty " + name + "=" + value);
    }

    public Task<String> getAppInstanceId() { return Task.forResult(appInstanceId); }
}
