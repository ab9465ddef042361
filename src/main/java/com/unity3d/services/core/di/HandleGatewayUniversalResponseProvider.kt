/*
 * Builds HandleGatewayUniversalResponse from the SessionRepository and the DeviceInfoRepository,
 * both looked up by type in the registry when invoke runs.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.HandleGatewayUniversalResponse

internal class HandleGatewayUniversalResponseProvider(
    private val registry: ServicesRegistry,
) : Function0<HandleGatewayUniversalResponse> {
    override fun invoke(): HandleGatewayUniversalResponse {
        // The two positional arguments are resolved left to right, session first. They must follow
        // the parameter order of provideHandleGatewayUniversalResponse, and each as cast throws if
        // the registry returns another type.
        return ServiceProvider.provideHandleGatewayUniversalResponse(
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = SessionRepository::class,
                )
            ) as SessionRepository,
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = DeviceInfoRepository::class,
                )
            ) as DeviceInfoRepository,
        )
    }
}
