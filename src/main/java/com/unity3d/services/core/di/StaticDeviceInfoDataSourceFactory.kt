/*
 * Builds the StaticDeviceInfoDataSource from the Android Context, three named ByteStringDataSource
 * entries ("idfi.pb", "auid.pb", "glinfo.pb") and an AnalyticsDataSource. All are resolved from
 * the registry on each invoke and handed positionally to ServiceProvider.
 */
package com.unity3d.services.core.di

import android.content.Context

import com.unity3d.ads.core.data.datasource.AnalyticsDataSource
import com.unity3d.ads.core.data.datasource.ByteStringDataSource
import com.unity3d.ads.core.data.datasource.StaticDeviceInfoDataSource

internal class StaticDeviceInfoDataSourceFactory(
    private val registry: ServicesRegistry
) : () -> StaticDeviceInfoDataSource {
    override fun invoke(): StaticDeviceInfoDataSource {
        val context: Context = registry.resolveService(ServiceKey("", Context::class))
        val idfiStore: ByteStringDataSource = registry.resolveService(ServiceKey("idfi.pb", ByteStringDataSource::class))
        val auidStore: ByteStringDataSource = registry.resolveService(ServiceKey("auid.pb", ByteStringDataSource::class))
        val glinfoStore: ByteStringDataSource = registry.resolveService(ServiceKey("glinfo.pb", ByteStringDataSource::class))
        val analyticsDataSource: AnalyticsDataSource = registry.resolveService(ServiceKey("", AnalyticsDataSource::class))
        // The three stores share the ByteStringDataSource type, so the compiler cannot catch a
        // swapped order here, and the order must follow the provider's parameter list.
        return ServiceProvider.provideStaticDeviceInfoDataSource(
            context,
            idfiStore,
            auidStore,
            glinfoStore,
            analyticsDataSource,
        )
    }
}
