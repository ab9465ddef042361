/*
 * Wraps the LegacyUserConsentDataSource from the registry in a new
 * AndroidLegacyUserConsentRepository on each invoke and returns it through the
 * LegacyUserConsentRepository interface.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.LegacyUserConsentDataSource
import com.unity3d.ads.core.data.repository.AndroidLegacyUserConsentRepository
import com.unity3d.ads.core.data.repository.LegacyUserConsentRepository
import kotlin.jvm.internal.Lambda

internal class ServiceProviderInitializeLambda126(
    private val servicesRegistry: ServicesRegistry,
) : Lambda<LegacyUserConsentRepository>(0), () -> LegacyUserConsentRepository {
    override fun invoke(): LegacyUserConsentRepository = 
        AndroidLegacyUserConsentRepository(
            legacyUserConsentDataSource = servicesRegistry.resolveService(ServiceKey("", LegacyUserConsentDataSource::class)) as LegacyUserConsentDataSource,
        )
}
