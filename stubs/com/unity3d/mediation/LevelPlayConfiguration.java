// Stand-in for Unity LevelPlay mediation (not served by any registry): the init configuration.
package com.unity3d.mediation;

public class LevelPlayConfiguration {
    public boolean isAdQualityEnabled() { return false; }
}
