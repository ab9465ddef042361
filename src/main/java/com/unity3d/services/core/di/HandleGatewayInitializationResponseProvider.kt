/*
 * Builds HandleGatewayInitializationResponse from the initialization-completed trigger, the
 * session repository and a coroutine scope. InitializeBoldSdkProvider later resolves the result as
 * one of its inputs.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.HandleGatewayInitializationResponse
import com.unity3d.ads.core.domain.TriggerInitializationCompletedRequest
import qk.SdkScope

internal class HandleGatewayInitializationResponseProvider(
    private val registry: ServicesRegistry,
) : Function0<HandleGatewayInitializationResponse> {
    override fun invoke(): HandleGatewayInitializationResponse {
        // The SdkScope is picked by the name "init_scope" as well as its type. More than one
        // SdkScope can be built (LoadScopeProvider builds one too), so changing the name changes
        // which scope this handler runs on.
        return ServiceProvider.provideHandleGatewayInitializationResponse(
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = TriggerInitializationCompletedRequest::class,
                )
            ) as TriggerInitializationCompletedRequest,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = SessionRepository::class,
                )
            ) as SessionRepository,
            registry.resolveService(
                ServiceKey(
                    named = "init_scope",
                    type = SdkScope::class,
                )
            ) as SdkScope,
        )
    }
}
