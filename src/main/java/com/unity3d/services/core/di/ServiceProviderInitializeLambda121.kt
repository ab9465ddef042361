/*
 * Builds ExecuteAdViewerRequest via ServiceProvider.provideExecuteAdViewerRequest from two
 * registry entries, the SDK dispatchers and the HttpClient. Both are resolved on every invoke, and
 * this factory keeps neither between calls.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.ExecuteAdViewerRequest
import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.network.core.HttpClient
import kotlin.jvm.internal.Lambda

internal class ServiceProviderInitializeLambda121(
    private val servicesRegistry: ServicesRegistry,
) : Lambda<ExecuteAdViewerRequest>(0), () -> ExecuteAdViewerRequest {
    override fun invoke(): ExecuteAdViewerRequest = 
        ServiceProvider.provideExecuteAdViewerRequest(
            dispatchers = servicesRegistry.resolveService(ServiceKey("", ISDKDispatchers::class)) as ISDKDispatchers,
            httpClient = servicesRegistry.resolveService(ServiceKey("", HttpClient::class)) as HttpClient,
        )
}
