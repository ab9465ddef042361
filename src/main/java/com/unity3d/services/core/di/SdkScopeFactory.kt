/*
 * Assembles the SdkScope from the shared ISDKDispatchers, a CoroutineExceptionHandler and a
 * PublicApiJob, all resolved from the registry and passed by name to
 * ServiceProvider.provideSDKScope.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.domain.ISDKDispatchers

import kotlinx.coroutines.CoroutineExceptionHandler

import qk.PublicApiJob
import qk.SdkScope

internal class SdkScopeFactory(
    private val registry: ServicesRegistry
) : () -> SdkScope {
    override fun invoke(): SdkScope {
        val sharedDispatchers: ISDKDispatchers = registry.resolveService(ServiceKey("", ISDKDispatchers::class))
        // The handler is looked up by the name "sdk" and the job by "public_job", and each name
        // must match its registration or the lookup hits a different entry.
        val coroutineExceptionHandler: CoroutineExceptionHandler =
            registry.resolveService(ServiceKey("sdk", CoroutineExceptionHandler::class))
        val publicApiJob: PublicApiJob = registry.resolveService(ServiceKey("public_job", PublicApiJob::class))
        return ServiceProvider.provideSDKScope(
            dispatchers = sharedDispatchers,
            exceptionHandler = coroutineExceptionHandler,
            publicApiJob = publicApiJob,
        )
    }
}
