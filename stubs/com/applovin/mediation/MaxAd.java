// Stand-in for AppLovin MAX (not served by any registry): a loaded ad.
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();
}
