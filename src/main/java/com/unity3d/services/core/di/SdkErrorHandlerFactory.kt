/*
 * Produces a CoroutineExceptionHandler by passing four registry services to ServiceProvider: the
 * dispatchers, the AlternativeFlowReader, a SendDiagnosticEvent and the SDKMetricsSender.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.configuration.AlternativeFlowReader
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.request.metrics.SDKMetricsSender
import kotlinx.coroutines.CoroutineExceptionHandler

internal class SdkErrorHandlerFactory(
    private val registry: ServicesRegistry,
): () -> CoroutineExceptionHandler {
    override fun invoke(): CoroutineExceptionHandler {
        // Each lookup happens only when invoke runs, so all four keys must already be registered.
        // The order must match the parameters of provideSDKErrorHandler.
        return ServiceProvider.provideSDKErrorHandler(
            registry.resolveService(ServiceKey("", ISDKDispatchers::class)),
            registry.resolveService(ServiceKey("", AlternativeFlowReader::class)),
            registry.resolveService(ServiceKey("", SendDiagnosticEvent::class)),
            registry.resolveService(ServiceKey("", SDKMetricsSender::class)),
        )
    }
}
