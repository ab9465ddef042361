/*
 * Forwards two setup values to the app config on every access: relayProxyHost reads and writes its
 * appKey field, and region reads and writes its region field.
 */
package com.cyvazo.android.core.api

import com.cyvazo.AppConfig
import com.cyvazo.android.core.api.enumeration.Region

@Suppress("unused")
class SetupConfiguration internal constructor(private val api: AppConfig) {
    var relayProxyHost: String?
        get() = api.appKey
        set(value) {
            api.appKey = value
        }

    var region: Region?
        get() = api.region
        set(value) {
            api.region = value
        }
}
