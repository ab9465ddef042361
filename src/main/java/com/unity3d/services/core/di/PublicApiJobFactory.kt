/*
 * Builds the PublicApiJob from the registry's DiagnosticEventRepository through
 * ServiceProvider.providePublicApiJob. SdkScopeFactory resolves a PublicApiJob under the name
 * "public_job" when it builds the SDK scope.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.DiagnosticEventRepository

import qk.PublicApiJob

internal class PublicApiJobFactory(
    private val registry: ServicesRegistry
) : () -> PublicApiJob {
    override fun invoke(): PublicApiJob {
        val diagnosticEventRepository: DiagnosticEventRepository =
            registry.resolveService(ServiceKey("", DiagnosticEventRepository::class))
        return ServiceProvider.providePublicApiJob(
            diagnosticEventRepository = diagnosticEventRepository
        )
    }
}
