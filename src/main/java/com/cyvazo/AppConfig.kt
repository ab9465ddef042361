/*
 * Holds a mutable, nullable region and app key.
 */
package com.cyvazo

import com.cyvazo.android.core.api.enumeration.Region

interface AppConfig {
    var region: Region?

    var appKey: String?
}
