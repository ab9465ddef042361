// Stand-in for Unity LevelPlay mediation (not served by any registry): an init request.
package com.unity3d.mediation;

public class LevelPlayInitRequest {
    private final String appKey;

    private LevelPlayInitRequest(String appKey) { this.appKey = appKey; }

    public String getAppKey() { return appKey; }

    public static class Builder {
        private final String appKey;

        public Builder(String appKey) { this.appKey = appKey; }

        public LevelPlayInitRequest build() { return new LevelPlayInitRequest(appKey); }
    }
}
