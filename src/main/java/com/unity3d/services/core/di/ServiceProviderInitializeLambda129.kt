/*
 * Produces a new AndroidDeveloperConsentRepository on each invoke around the
 * DeveloperConsentDataSource resolved from the registry and returns it as
 * DeveloperConsentRepository; a null or wrongly typed entry fails the cast when invoked.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.DeveloperConsentDataSource
import com.unity3d.ads.core.data.repository.AndroidDeveloperConsentRepository
import com.unity3d.ads.core.data.repository.DeveloperConsentRepository
import kotlin.jvm.internal.Lambda

internal class ServiceProviderInitializeLambda129(
    private val servicesRegistry: ServicesRegistry,
) : Lambda<DeveloperConsentRepository>(0), () -> DeveloperConsentRepository {
    override fun invoke(): DeveloperConsentRepository = 
        AndroidDeveloperConsentRepository(
            developerConsentDataSource = servicesRegistry.resolveService(ServiceKey("", DeveloperConsentDataSource::class)) as DeveloperConsentDataSource,
        )
}
