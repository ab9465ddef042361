/*
 * Creates a PrivacyDeviceInfoDataSource from the Android Context resolved from the registry, using
 * ServiceProvider.providePrivacyDeviceInfoDataSource.
 */
package com.unity3d.services.core.di

import android.content.Context

import com.unity3d.ads.core.data.datasource.PrivacyDeviceInfoDataSource

internal class PrivacyDeviceInfoDataSourceFactory(
    private val registry: ServicesRegistry,
) : () -> PrivacyDeviceInfoDataSource {
    override fun invoke(): PrivacyDeviceInfoDataSource {
        // The lookup runs each time invoke is called, so the Context must already be registered by
        // then.
        val context: Context = registry.resolveService(ServiceKey("", Context::class))
        return ServiceProvider.providePrivacyDeviceInfoDataSource(
            context,
        )
    }
}
