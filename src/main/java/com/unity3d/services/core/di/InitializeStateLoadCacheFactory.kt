/*
 * Builds the InitializeStateLoadCache task, giving it only the ISDKDispatchers resolved from the
 * registry. InitializeSDKFactory resolves it by class as one of its ten arguments.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.domain.task.InitializeStateLoadCache

internal class InitializeStateLoadCacheFactory(
    private val registry: ServicesRegistry,
) : () -> InitializeStateLoadCache {
    override fun invoke(): InitializeStateLoadCache {
        return InitializeStateLoadCache(
            registry.resolveService(
                ServiceKey("", ISDKDispatchers::class)
            ),
        )
    }
}
