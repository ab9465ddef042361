/*
 * Produces the InitializeBoldSDK service by resolving fifteen collaborators from the
 * ServicesRegistry and passing them, in order, to ServiceProvider.provideInitializeBoldSDK. It
 * sits at the top of this package's initialization chain. GetInitializationRequest,
 * HandleGatewayInitializationResponse, TriggerInitializeListener and DeviceInfoRepository are all
 * built by sibling providers in this package, so their own inputs must also resolve before this
 * one can produce a value.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.manager.SDKPropertiesManager
import com.unity3d.ads.core.data.manager.StorageManager
import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.DiagnosticEventRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.ClearCache
import com.unity3d.ads.core.domain.GetInitializationRequest
import com.unity3d.ads.core.domain.GetRequestPolicy
import com.unity3d.ads.core.domain.HandleGatewayInitializationResponse
import com.unity3d.ads.core.domain.InitializeBoldSDK
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.domain.TriggerInitializeListener
import com.unity3d.ads.core.domain.events.EventObservers
import com.unity3d.ads.core.domain.om.InitializeOMSDK
import com.unity3d.ads.gatewayclient.GatewayClient
import com.unity3d.services.core.domain.ISDKDispatchers

/**
 * Implements Function0 so it can be registered as a deferred factory; nothing is resolved until
 * invoke runs.
 */
internal class InitializeBoldSdkProvider(
    private val registry: ServicesRegistry,
) : Function0<InitializeBoldSDK> {
    /**
     * Each call repeats all fifteen lookups and the factory call. Whether the resulting object is
     * shared depends on the registry and ServiceProvider, not on this class.
     */
    override fun invoke(): InitializeBoldSDK {
        // Arguments are positional and evaluated left to right, so the lookups happen in the order
        // below and must match the parameters of provideInitializeBoldSDK. Only GetRequestPolicy
        // is requested with its own name, "init_req", so the policy passed here is the one
        // registered under that name rather than any other GetRequestPolicy. The other keys share
        // one name string and differ only by type. Every as cast throws ClassCastException if the
        // registry returns an object of another type.
        return ServiceProvider.provideInitializeBoldSDK(
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = ISDKDispatchers::class,
                )
            ) as ISDKDispatchers,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = InitializeOMSDK::class,
                )
            ) as InitializeOMSDK,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = GetInitializationRequest::class,
                )
            ) as GetInitializationRequest,
            registry.resolveService(
                ServiceKey(
                    named = "init_req",
                    type = GetRequestPolicy::class,
                )
            ) as GetRequestPolicy,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = ClearCache::class,
                )
            ) as ClearCache,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = HandleGatewayInitializationResponse::class,
                )
            ) as HandleGatewayInitializationResponse,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = GatewayClient::class,
                )
            ) as GatewayClient,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = SessionRepository::class,
                )
            ) as SessionRepository,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = EventObservers::class,
                )
            ) as EventObservers,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = TriggerInitializeListener::class,
                )
            ) as TriggerInitializeListener,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = SendDiagnosticEvent::class,
                )
            ) as SendDiagnosticEvent,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = DiagnosticEventRepository::class,
                )
            ) as DiagnosticEventRepository,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = DeviceInfoRepository::class,
                )
            ) as DeviceInfoRepository,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = StorageManager::class,
                )
            ) as StorageManager,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = SDKPropertiesManager::class,
                )
            ) as SDKPropertiesManager,
        )
    }
}
