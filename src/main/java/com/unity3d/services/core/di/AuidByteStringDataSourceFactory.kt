/*
 * Wraps the ByteStringStore registered as "auid.pb" in a ByteStringDataSource through
 * ServiceProvider.provideByteStringDataSource.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.ByteStringDataSource

import o1.ByteStringStore

internal class AuidByteStringDataSourceFactory(
    private val registry: ServicesRegistry
) : () -> ByteStringDataSource {
    override fun invoke(): ByteStringDataSource {
        // StaticDeviceInfoDataSourceFactory resolves a ByteStringDataSource by this same name, so
        // both names must stay in step.
        val byteStringStore: ByteStringStore = registry.resolveService(ServiceKey("auid.pb", ByteStringStore::class))
        return ServiceProvider.provideByteStringDataSource(byteStringStore)
    }
}
