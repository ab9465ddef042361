/*
 * Builds the SessionRepository from three named ByteStringDataSource entries, "gateway_cache.pb",
 * "privacy.pb" and "privacy_fsm.pb", plus a NativeConfiguration, all resolved from the registry on
 * each invoke. These names match the ones the byte-string factories in this package use for the
 * ByteStringStore entries they wrap.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.ByteStringDataSource
import com.unity3d.ads.core.data.repository.SessionRepository

import sg.NativeConfiguration

internal class SessionRepositoryFactory(
    private val registry: ServicesRegistry
) : () -> SessionRepository {
    override fun invoke(): SessionRepository {
        val gatewayCacheDataSource: ByteStringDataSource =
            registry.resolveService(ServiceKey("gateway_cache.pb", ByteStringDataSource::class))
        val privacyDataSource: ByteStringDataSource =
            registry.resolveService(ServiceKey("privacy.pb", ByteStringDataSource::class))
        val privacyFsmDataSource: ByteStringDataSource =
            registry.resolveService(ServiceKey("privacy_fsm.pb", ByteStringDataSource::class))
        val defaultNativeConfiguration: NativeConfiguration =
            registry.resolveService(ServiceKey("", NativeConfiguration::class))
        // The arguments are positional and three share one type, so swapping two data sources
        // would still compile. Only this order assigns each source to its parameter.
        return ServiceProvider.provideSessionRepository(
            gatewayCacheDataSource,
            privacyDataSource,
            privacyFsmDataSource,
            defaultNativeConfiguration,
        )
    }
}
