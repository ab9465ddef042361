/*
 * Builds the GatewayClient by resolving four collaborators from the registry and passing them by
 * name to ServiceProvider.provideGatewayClient: the HttpClient, HandleGatewayUniversalResponse,
 * SendDiagnosticEvent and SessionRepository. Resolution happens on each invoke, so all four must
 * be registered before the client is first requested.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.HandleGatewayUniversalResponse
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.gatewayclient.GatewayClient
import com.unity3d.services.core.network.core.HttpClient

internal class GatewayClientFactory(
    private val registry: ServicesRegistry
) : () -> GatewayClient {
    override fun invoke(): GatewayClient {
        val httpClient: HttpClient = registry.resolveService(ServiceKey("", HttpClient::class))
        val handleGatewayUniversalResponse: HandleGatewayUniversalResponse =
            registry.resolveService(ServiceKey("", HandleGatewayUniversalResponse::class))
        val sendDiagnosticEvent: SendDiagnosticEvent = registry.resolveService(ServiceKey("", SendDiagnosticEvent::class))
        val sessionRepository: SessionRepository = registry.resolveService(ServiceKey("", SessionRepository::class))
        // Named arguments keep each dependency tied to its parameter whatever order they are
        // listed in.
        return ServiceProvider.provideGatewayClient(
            httpClient = httpClient,
            handleGatewayUniversalResponse = handleGatewayUniversalResponse,
            sendDiagnosticEvent = sendDiagnosticEvent,
            sessionRepository = sessionRepository,
        )
    }
}
