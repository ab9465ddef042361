/*
 * Builds an AndroidDeveloperConsentDataSource from the developer-consent flattening rules and
 * public JSON storage, resolved from the registry each time invoke runs. It has the same shape as
 * the legacy consent data source factory but looks up different keys.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.datasource.AndroidDeveloperConsentDataSource
import com.unity3d.ads.core.data.datasource.DeveloperConsentDataSource
import com.unity3d.ads.core.domain.privacy.FlattenerRulesUseCase
import com.unity3d.services.core.device.StorageManager
import com.unity3d.services.core.misc.JsonStorage
import kotlin.jvm.internal.Lambda

internal class ServiceProviderInitializeLambda128(
    private val servicesRegistry: ServicesRegistry,
) : Lambda<DeveloperConsentDataSource>(0), () -> DeveloperConsentDataSource {
    override fun invoke(): DeveloperConsentDataSource = 
        AndroidDeveloperConsentDataSource(
            flattenerRulesUseCase = servicesRegistry.resolveService(ServiceKey("dev_consent_privacy_rules", FlattenerRulesUseCase::class)) as FlattenerRulesUseCase,
            storageDataSource = servicesRegistry.resolveService(ServiceKey(StorageManager.StorageType.PUBLIC.name, JsonStorage::class)) as JsonStorage,
        )
}
