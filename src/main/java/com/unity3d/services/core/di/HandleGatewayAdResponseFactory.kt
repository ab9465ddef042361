/*
 * Assembles the HandleGatewayAdResponse use case, which has the largest dependency list among
 * these factories. It takes twelve collaborators: the ad, device info, session and campaign
 * repositories, the web view container and bridge use cases, the SDK dispatchers, ad viewer
 * invocation and request handling, diagnostic events, the operative event API and the latest web
 * view configuration. invoke resolves each one from the shared registry and passes them by
 * position to ServiceProvider.provideHandleGatewayAdResponse. LoadAdMarkupFactory and LoadFactory
 * in turn resolve a HandleGatewayAdResponse from the registry.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.AdRepository
import com.unity3d.ads.core.data.repository.CampaignRepository
import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.AndroidGetWebViewContainerUseCase
import com.unity3d.ads.core.domain.ExecuteAdViewerRequest
import com.unity3d.ads.core.domain.GetLatestWebViewConfiguration
import com.unity3d.ads.core.domain.GetWebViewBridgeUseCase
import com.unity3d.ads.core.domain.HandleGatewayAdResponse
import com.unity3d.ads.core.domain.HandleInvocationsFromAdViewer
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.domain.events.GetOperativeEventApi
import com.unity3d.services.core.domain.ISDKDispatchers

import kotlin.jvm.functions.Function0

/**
 * The only state is the registry reference, so no resolved dependency is kept between calls.
 */
internal class HandleGatewayAdResponseFactory(
    val registry: ServicesRegistry
) : Function0<HandleGatewayAdResponse> {
    /**
     * Provides [HandleGatewayAdResponse] with its dependencies from the registry
     * @return use case for handling the ad response from the Gateway
     */
    override fun invoke(): HandleGatewayAdResponse {
        // All twelve lookups run on every invoke, left to right. A ClassCastException from any
        // cast skips the rest. The sequence follows the parameter order of
        // provideHandleGatewayAdResponse, and this order must be kept wherever two parameters
        // share a type.
        return ServiceProvider.provideHandleGatewayAdResponse(
            registry.resolveService(ServiceKey("", AdRepository::class)) as AdRepository,
            registry.resolveService(ServiceKey("", AndroidGetWebViewContainerUseCase::class)) as AndroidGetWebViewContainerUseCase,
            registry.resolveService(ServiceKey("", GetWebViewBridgeUseCase::class)) as GetWebViewBridgeUseCase,
            registry.resolveService(ServiceKey("", ISDKDispatchers::class)) as ISDKDispatchers,
            registry.resolveService(ServiceKey("", DeviceInfoRepository::class)) as DeviceInfoRepository,
            registry.resolveService(ServiceKey("", HandleInvocationsFromAdViewer::class)) as HandleInvocationsFromAdViewer,
            registry.resolveService(ServiceKey("", SessionRepository::class)) as SessionRepository,
            registry.resolveService(ServiceKey("", CampaignRepository::class)) as CampaignRepository,
            registry.resolveService(ServiceKey("", ExecuteAdViewerRequest::class)) as ExecuteAdViewerRequest,
            registry.resolveService(ServiceKey("", SendDiagnosticEvent::class)) as SendDiagnosticEvent,
            registry.resolveService(ServiceKey("", GetOperativeEventApi::class)) as GetOperativeEventApi,
            registry.resolveService(ServiceKey("", GetLatestWebViewConfiguration::class)) as GetLatestWebViewConfiguration
        )
    }
}
