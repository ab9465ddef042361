/*
 * Builds the HttpClient from the locally stored config file, the alternative flow reader, the SDK
 * dispatchers, the diagnostic event sender and the Android Context. All five are resolved from the
 * registry and passed to ServiceProvider.provideHttpClient.
 */
package com.unity3d.services.core.di

import android.content.Context

import com.unity3d.ads.core.configuration.AlternativeFlowReader
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.domain.task.ConfigFileFromLocalStorage
import com.unity3d.services.core.network.core.HttpClient

import kotlin.jvm.functions.Function0

internal class HttpClientFactory(
    val registry: ServicesRegistry
) : Function0<HttpClient> {
    /**
     * Provides the http client
     * @return http client
     */
    override fun invoke(): HttpClient {
        // The Android Context is taken from the registry like any other service.
        // LoadAdMarkupFactory resolves the resulting HttpClient as one of its own dependencies.
        return ServiceProvider.provideHttpClient(
            registry.resolveService(ServiceKey("", ConfigFileFromLocalStorage::class)) as ConfigFileFromLocalStorage,
            registry.resolveService(ServiceKey("", AlternativeFlowReader::class)) as AlternativeFlowReader,
            registry.resolveService(ServiceKey("", ISDKDispatchers::class)) as ISDKDispatchers,
            registry.resolveService(ServiceKey("", SendDiagnosticEvent::class)) as SendDiagnosticEvent,
            registry.resolveService(ServiceKey("", Context::class)) as Context,
        )
    }
}
