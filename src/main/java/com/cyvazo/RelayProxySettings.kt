/*
 * Keeps the app key and region in memory only, with no metrics; appKey is backed by
 * relayProxyHost.
 */
package com.cyvazo

import com.cyvazo.android.core.api.enumeration.Region

class RelayProxySettings : AppConfig {

    private var relayProxyHost: String? = null

    override var appKey: String?
        get() = relayProxyHost
        set(value) {
            relayProxyHost = value
        }

    override var region: Region? = null
}
