/*
 * Assembles a CacheRepository through ServiceProvider from four registry services: the
 * dispatchers, two CacheDataSource entries and the Android Context.
 */
package com.unity3d.services.core.di

import android.content.Context
import com.unity3d.ads.core.data.datasource.CacheDataSource
import com.unity3d.ads.core.data.repository.CacheRepository
import com.unity3d.services.core.domain.ISDKDispatchers

internal class CacheRepositoryFactory(
    private val registry: ServicesRegistry,
): () -> CacheRepository {
    override fun invoke(): CacheRepository {
        // The two CacheDataSource lookups differ only by key name, "local" and then "remote".
        // Swapping them would pass each data source into the other's parameter.
        return ServiceProvider.provideCacheRepository(
            registry.resolveService(ServiceKey("", ISDKDispatchers::class)),
            registry.resolveService(ServiceKey("local", CacheDataSource::class)),
            registry.resolveService(ServiceKey("remote", CacheDataSource::class)),
            registry.resolveService(ServiceKey("", Context::class)),
        )
    }
}
