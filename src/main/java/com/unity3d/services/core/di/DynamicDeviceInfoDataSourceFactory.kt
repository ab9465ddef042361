/*
 * Assembles a DynamicDeviceInfoDataSource from the Android Context and a LifecycleDataSource, both
 * resolved from the registry when invoke runs and passed positionally to ServiceProvider.
 */
package com.unity3d.services.core.di

import android.content.Context

import com.unity3d.ads.core.data.datasource.DynamicDeviceInfoDataSource
import com.unity3d.ads.core.data.datasource.LifecycleDataSource

internal class DynamicDeviceInfoDataSourceFactory(
    private val registry: ServicesRegistry,
) : () -> DynamicDeviceInfoDataSource {
    override fun invoke(): DynamicDeviceInfoDataSource {
        val context: Context = registry.resolveService(ServiceKey("", Context::class))
        val lifecycleDataSource: LifecycleDataSource = registry.resolveService(ServiceKey("", LifecycleDataSource::class))
        // The arguments are positional, so context must come first and the lifecycle source
        // second, matching the provider's parameter order.
        return ServiceProvider.provideDynamicDeviceInfoDataSource(
            context,
            lifecycleDataSource,
        )
    }
}
