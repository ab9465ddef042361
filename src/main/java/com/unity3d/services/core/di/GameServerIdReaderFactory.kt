/*
 * Builds a GameServerIdReader over the JsonStorage registered under the PUBLIC storage type's
 * name. AlternativeFlowReaderFactory resolves this same key, so both readers look up one storage
 * entry.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.configuration.GameServerIdReader
import com.unity3d.services.core.device.StorageManager
import com.unity3d.services.core.misc.JsonStorage

internal class GameServerIdReaderFactory(
    private val registry: ServicesRegistry,
) : () -> GameServerIdReader {
    override fun invoke(): GameServerIdReader =
        GameServerIdReader(
            registry.resolveService(
                ServiceKey(StorageManager.StorageType.PUBLIC.name, JsonStorage::class)
            )
        )
}
