// Stand-in for the RudderStack SDK (not served by any registry): per-call options (external ids).
package com.rudderstack.android.sdk.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class RudderOption {
    private final Map<String, String> externalIds = new LinkedHashMap<>();

    public RudderOption putExternalId(String type, String id) {
        externalIds.put(type, id);
        return this;
    }

    public Map<String, String> getExternalIds() { return externalIds; }

    @Override public String toString() { return "externalIds=" + externalIds; }
}
