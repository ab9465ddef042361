/*
 * Wraps the ByteStringStore named "privacy_fsm.pb" in a ByteStringDataSource through
 * ServiceProvider.provideByteStringDataSource.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.ByteStringDataSource

import o1.ByteStringStore

internal class PrivacyFsmByteStringDataSourceFactory(
    private val registry: ServicesRegistry
) : () -> ByteStringDataSource {
    override fun invoke(): ByteStringDataSource {
        // SessionRepositoryFactory resolves a ByteStringDataSource under this same name, so the
        // two must match.
        val byteStringStore: ByteStringStore = registry.resolveService(ServiceKey("privacy_fsm.pb", ByteStringStore::class))
        return ServiceProvider.provideByteStringDataSource(byteStringStore)
    }
}
