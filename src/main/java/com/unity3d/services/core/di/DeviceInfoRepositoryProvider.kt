/*
 * Supplies a DeviceInfoRepository made from three device info data sources: static, dynamic and
 * privacy. Each source is looked up by type in the shared ServicesRegistry only when invoke runs.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.DynamicDeviceInfoDataSource
import com.unity3d.ads.core.data.datasource.PrivacyDeviceInfoDataSource
import com.unity3d.ads.core.data.datasource.StaticDeviceInfoDataSource
import com.unity3d.ads.core.data.repository.DeviceInfoRepository

internal class DeviceInfoRepositoryProvider(
    private val registry: ServicesRegistry,
) : Function0<DeviceInfoRepository> {
    override fun invoke(): DeviceInfoRepository {
        // Arguments are positional and Kotlin evaluates them left to right. The three lookups
        // therefore run in this order and must match the parameter order of
        // provideDeviceInfoRepository. Each as cast throws ClassCastException if the registry
        // returns an object of another type.
        return ServiceProvider.provideDeviceInfoRepository(
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = StaticDeviceInfoDataSource::class,
                )
            ) as StaticDeviceInfoDataSource,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = DynamicDeviceInfoDataSource::class,
                )
            ) as DynamicDeviceInfoDataSource,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = PrivacyDeviceInfoDataSource::class,
                )
            ) as PrivacyDeviceInfoDataSource,
        )
    }
}
