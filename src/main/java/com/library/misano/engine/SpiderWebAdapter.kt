/*
 * Converts core AdProvider values into SpiderWeb.Provider values through one function on a
 * stateless internal singleton, matching ADMOB, IRONSOURCE and APPLOVIN to their counterparts.
 */
package com.library.misano.engine

import com.library.misano.config.models.SpiderWeb
import com.misano.core.spiderweb.AdProvider

internal object SpiderWebAdapter {
    fun toAndroidProvider(coreProvider: AdProvider): SpiderWeb.Provider =
        when (coreProvider) {
            AdProvider.ADMOB -> SpiderWeb.Provider.ADMOB
            AdProvider.IRONSOURCE -> SpiderWeb.Provider.IRON_SOURCE
            AdProvider.APPLOVIN -> SpiderWeb.Provider.APPLOVIN
        }
}
