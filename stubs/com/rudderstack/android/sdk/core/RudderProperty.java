// Stand-in for the RudderStack SDK (not served by any registry): event properties.
package com.rudderstack.android.sdk.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class RudderProperty {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public RudderProperty putValue(Map<String, Object> values) {
        if (values != null) map.putAll(values);
        return this;
    }

    public RudderProperty putValue(String key, Object value) {
        map.put(key, value);
        return this;
    }

    public Map<String, Object> getMap() { return map; }

    @Override public String toString() { return map.toString(); }
}
