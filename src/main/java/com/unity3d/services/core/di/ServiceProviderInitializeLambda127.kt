/*
 * Dependency-free singleton factory that returns a new DeveloperConsentFlattenerRulesUseCase,
 * typed as FlattenerRulesUseCase, on every invoke.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.privacy.DeveloperConsentFlattenerRulesUseCase
import com.unity3d.ads.core.domain.privacy.FlattenerRulesUseCase
import kotlin.jvm.internal.Lambda

internal object ServiceProviderInitializeLambda127 : Lambda<FlattenerRulesUseCase>(0), () -> FlattenerRulesUseCase {
    override fun invoke(): FlattenerRulesUseCase = 
        DeveloperConsentFlattenerRulesUseCase()
}
