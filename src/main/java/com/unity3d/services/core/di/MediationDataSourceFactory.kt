/*
 * Builds a MediationDataSource on top of a JsonStorage resolved from the registry, passing it to
 * ServiceProvider.provideMediationDataSource.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.MediationDataSource
import com.unity3d.services.core.device.StorageManager
import com.unity3d.services.core.misc.JsonStorage

internal class MediationDataSourceFactory(
    private val registry: ServicesRegistry
) : () -> MediationDataSource {
    override fun invoke(): MediationDataSource {
        // The key uses the enum constant's name, so this selects the JsonStorage registered for
        // StorageManager.StorageType.PUBLIC and not one registered for another storage type.
        val jsonStorage: JsonStorage =
            registry.resolveService(ServiceKey(StorageManager.StorageType.PUBLIC.name, JsonStorage::class))
        return ServiceProvider.provideMediationDataSource(
            jsonStorage = jsonStorage,
        )
    }
}
