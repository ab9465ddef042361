/*
 * Builds the CampaignRepository, whose only dependency is the GetSharedDataTimestamps use case
 * resolved from the registry and passed to ServiceProvider.provideCampaignStateRepository.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.CampaignRepository
import com.unity3d.ads.core.domain.GetSharedDataTimestamps

import kotlin.jvm.functions.Function0

internal class CampaignStateRepositoryFactory(
    val registry: ServicesRegistry
) : Function0<CampaignRepository> {
    /**
     * Provides the campaign repository
     */
    override fun invoke(): CampaignRepository {
        // A registry result of the wrong type stops creation with ClassCastException.
        return ServiceProvider.provideCampaignStateRepository(
            registry.resolveService(ServiceKey("", GetSharedDataTimestamps::class)) as GetSharedDataTimestamps
        )
    }
}
