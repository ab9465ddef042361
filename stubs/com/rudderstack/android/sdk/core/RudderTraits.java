// Stand-in for the RudderStack SDK (not served by any registry): user traits.
package com.rudderstack.android.sdk.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class RudderTraits {
    private final Map<String, Object> traits = new LinkedHashMap<>();

    public RudderTraits put(String key, Object value) {
        traits.put(key, value);
        return this;
    }

    public Map<String, Object> getMap() { return traits; }

    @Override public String toString() { return traits.toString(); }
}
