/*
 * Builds an AlternativeFlowReader on demand from the JsonStorage that the registry holds under the
 * PUBLIC storage type's name. GameServerIdReaderFactory resolves the same key.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.configuration.AlternativeFlowReader
import com.unity3d.services.core.device.StorageManager
import com.unity3d.services.core.misc.JsonStorage

internal class AlternativeFlowReaderFactory(
    private val registry: ServicesRegistry,
) : () -> AlternativeFlowReader {
    override fun invoke(): AlternativeFlowReader =
        AlternativeFlowReader(
            registry.resolveService(ServiceKey(StorageManager.StorageType.PUBLIC.name, JsonStorage::class))
        )
}
