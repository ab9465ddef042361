/*
 * Builds the SdkScope used for loading from three registry entries: the SDK dispatchers, the
 * CoroutineExceptionHandler registered as "sdk" and the PublicJob registered as "public_job".
 * ServiceProvider.provideLoadScope combines them.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.domain.ISDKDispatchers
import kotlinx.coroutines.CoroutineExceptionHandler
import qk.PublicJob
import qk.SdkScope

internal class LoadScopeProvider(
    private val registry: ServicesRegistry,
) : Function0<SdkScope> {
    override fun invoke(): SdkScope {
        // The handler and job are chosen by name as well as type, so renaming either key changes
        // which instance the scope receives. Arguments are positional and resolved left to right.
        return ServiceProvider.provideLoadScope(
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = ISDKDispatchers::class,
                )
            ) as ISDKDispatchers,
            registry.resolveService(
                ServiceKey(
                    named = "sdk",
                    type = CoroutineExceptionHandler::class,
                )
            ) as CoroutineExceptionHandler,
            registry.resolveService(
                ServiceKey(
                    named = "public_job",
                    type = PublicJob::class,
                )
            ) as PublicJob,
        )
    }
}
