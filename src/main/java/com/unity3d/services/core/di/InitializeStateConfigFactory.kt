/*
 * Builds InitializeStateConfig from the dispatchers and an InitializeStateConfigWithLoader, both
 * resolved from the registry at invoke time. InitializeStateConfigWithLoaderFactory builds the
 * loader task, so this lookup also pulls in that task's network-error, token and metrics
 * dependencies.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.domain.task.InitializeStateConfig
import com.unity3d.services.core.domain.task.InitializeStateConfigWithLoader

internal class InitializeStateConfigFactory(
    private val registry: ServicesRegistry,
) : () -> InitializeStateConfig {
    override fun invoke(): InitializeStateConfig {
        return InitializeStateConfig(
            registry.resolveService(
                ServiceKey("", ISDKDispatchers::class)
            ),
            registry.resolveService(
                ServiceKey("", InitializeStateConfigWithLoader::class)
            ),
        )
    }
}
