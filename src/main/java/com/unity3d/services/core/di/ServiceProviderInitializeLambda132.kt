/*
 * Constructs a new GetLatestWebViewConfiguration on each invoke with the
 * WebviewConfigurationDataSource looked up in the registry at that moment; a null or wrongly typed
 * result makes the cast throw.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.WebviewConfigurationDataSource
import com.unity3d.ads.core.domain.GetLatestWebViewConfiguration
import kotlin.jvm.internal.Lambda

internal class ServiceProviderInitializeLambda132(
    private val servicesRegistry: ServicesRegistry,
) : Lambda<GetLatestWebViewConfiguration>(0), () -> GetLatestWebViewConfiguration {
    override fun invoke(): GetLatestWebViewConfiguration = 
        GetLatestWebViewConfiguration(
            dataSource = servicesRegistry.resolveService(ServiceKey("", WebviewConfigurationDataSource::class)) as WebviewConfigurationDataSource,
        )
}
