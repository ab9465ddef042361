/*
 * Dependency-free singleton factory that returns a new LegacyUserConsentFlattenerRulesUseCase,
 * typed as the FlattenerRulesUseCase interface, on every invoke.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.privacy.FlattenerRulesUseCase
import com.unity3d.ads.core.domain.privacy.LegacyUserConsentFlattenerRulesUseCase
import kotlin.jvm.internal.Lambda

internal object ServiceProviderInitializeLambda124 : Lambda<FlattenerRulesUseCase>(0), () -> FlattenerRulesUseCase {
    override fun invoke(): FlattenerRulesUseCase = 
        LegacyUserConsentFlattenerRulesUseCase()
}
