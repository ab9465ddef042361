/*
 * Builds a GetWebViewBridgeUseCase on demand: invoke looks up ISDKDispatchers in the captured
 * ServicesRegistry and passes it to ServiceProvider.provideGetWebViewBridgeUseCase.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.GetWebViewBridgeUseCase
import com.unity3d.services.core.domain.ISDKDispatchers
import kotlin.jvm.internal.Lambda

internal class ServiceProviderInitializeLambda115(
    private val servicesRegistry: ServicesRegistry,
) : Lambda<GetWebViewBridgeUseCase>(0), () -> GetWebViewBridgeUseCase {
    override fun invoke(): GetWebViewBridgeUseCase = 
        ServiceProvider.provideGetWebViewBridgeUseCase(
            dispatchers = servicesRegistry.resolveService(ServiceKey("", ISDKDispatchers::class)) as ISDKDispatchers,
        )
}
