// Stand-in for AppLovin MAX (not served by any registry): an ad error.
package com.applovin.mediation;

public interface MaxError {
    int getCode();
    String getMessage();
}
