/*
 * Supplies the remote CacheDataSource as a new AndroidRemoteCacheDataSource on each invoke, backed
 * by the HttpClient resolved from the registry.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.AndroidRemoteCacheDataSource
import com.unity3d.ads.core.data.datasource.CacheDataSource
import com.unity3d.services.core.network.core.HttpClient

internal class RemoteCacheDataSourceFactory(
    private val registry: ServicesRegistry
) : () -> CacheDataSource {
    override fun invoke(): CacheDataSource {
        // The lookup runs inside invoke, so the HttpClient must be registered before this factory
        // is first called.
        val httpClient: HttpClient = registry.resolveService(ServiceKey("", HttpClient::class))
        return AndroidRemoteCacheDataSource(
            httpClient = httpClient,
        )
    }
}
