/*
 * Creates an AndroidLegacyUserConsentDataSource, returned as LegacyUserConsentDataSource, by
 * pairing the legacy flattening rules with private JSON storage; both are fetched from the
 * registry when invoke runs.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.AndroidLegacyUserConsentDataSource
import com.unity3d.ads.core.data.datasource.LegacyUserConsentDataSource
import com.unity3d.ads.core.domain.privacy.FlattenerRulesUseCase
import com.unity3d.services.core.device.StorageManager
import com.unity3d.services.core.misc.JsonStorage
import kotlin.jvm.internal.Lambda

internal class ServiceProviderInitializeLambda125(
    private val servicesRegistry: ServicesRegistry,
) : Lambda<LegacyUserConsentDataSource>(0), () -> LegacyUserConsentDataSource {
    override fun invoke(): LegacyUserConsentDataSource = 
        AndroidLegacyUserConsentDataSource(
            flattenerRulesUseCase = servicesRegistry.resolveService(ServiceKey("legacy_privacy_rules", FlattenerRulesUseCase::class)) as FlattenerRulesUseCase,
            storageDataSource = servicesRegistry.resolveService(ServiceKey(StorageManager.StorageType.PRIVATE.name, JsonStorage::class)) as JsonStorage,
        )
}
