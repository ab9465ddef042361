// Stand-in for Mixpanel (not served by any registry): records events, identity, people properties
// and super properties; super properties are merged into later events, as the service does.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAPI {
    private static final Map<String, MixpanelAPI> instances = new HashMap<>();

    public final List<String> recorded = Collections.synchronizedList(new ArrayList<>());
    private final JSONObject superProperties = new JSONObject();
    private final People people = new People();

    public class People {
        public void set(String property, Object value) { recorded.add("people.set " + property + "=" + value); }
    }

    /**
     * The context and optOutTrackingDefault are ignored. In Mixpanel, passing true keeps tracking
     * off until opt-in, while this stub records every call.
     */
    public static synchronized MixpanelAPI getInstance(Context context, String token, boolean optOutTrackingDefault) {
        MixpanelAPI api = instances.get(token);
        if (api == null) {
            api = new MixpanelAPI();
            instances.put(token, api);
        }
        return api;
    }

    public People getPeople() { return people; }

    public void identify(String distinctId) { recorded.add("identify " + distinctId); }

    public void registerSuperProperties(JSONObject properties) {
        try {
            for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
                String key = it.next();
                superProperties.put(key, properties.get(key));
            }
        } catch (JSONException ignored) {
        }
    }

    public void track(String eventName) { track(eventName, null); }

    /**
     * Only super properties and the given properties are merged here, while Mixpanel also adds its
     * own automatic properties such as time and distinct id.
     */
    public void track(String eventName, JSONObject properties) {
        JSONObject merged = new JSONObject();
        try {
            for (Iterator<String> it = superProperties.keys(); it.hasNext(); ) {
                String key = it.next();
                merged.put(key, superProperties.get(key));
            }
            if (properties != null) for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
                String key = it.next();
                merged.put(key, properties.get(key));
            }
        } catch (JSONException ignored) {
        }
        recorded.add("track " + eventName + " " + merged);
    }
}
