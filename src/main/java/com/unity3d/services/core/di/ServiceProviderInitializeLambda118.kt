/*
 * Produces TriggerInitializationCompletedRequest through ServiceProvider from four registry
 * lookups: the request builder, a request policy, the gateway client and the diagnostic-event
 * sender. GetInitializationCompletedRequest is itself a registry entry, so this factory works only
 * if that entry's own dependencies can be resolved when invoke runs.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.GetInitializationCompletedRequest
import com.unity3d.ads.core.domain.GetRequestPolicy
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.domain.TriggerInitializationCompletedRequest
import com.unity3d.ads.gatewayclient.GatewayClient
import kotlin.jvm.internal.Lambda

internal class ServiceProviderInitializeLambda118(
    private val servicesRegistry: ServicesRegistry,
) : Lambda<TriggerInitializationCompletedRequest>(0), () -> TriggerInitializationCompletedRequest {
    override fun invoke(): TriggerInitializationCompletedRequest = 
        ServiceProvider.provideTriggerInitializationCompletedRequest(
            getInitializationCompletedRequest = servicesRegistry.resolveService(ServiceKey("", GetInitializationCompletedRequest::class)) as GetInitializationCompletedRequest,
            getRequestPolicy = servicesRegistry.resolveService(ServiceKey("init_req", GetRequestPolicy::class)) as GetRequestPolicy,
            gatewayClient = servicesRegistry.resolveService(ServiceKey("", GatewayClient::class)) as GatewayClient,
            sendDiagnosticEvent = servicesRegistry.resolveService(ServiceKey("", SendDiagnosticEvent::class)) as SendDiagnosticEvent,
        )
}
