/*
 * Builds InitializeStateLoadWeb from the dispatchers, an InitializeStateNetworkError task and an
 * HttpClient, all resolved from the registry when invoke runs.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.domain.task.InitializeStateLoadWeb
import com.unity3d.services.core.domain.task.InitializeStateNetworkError
import com.unity3d.services.core.network.core.HttpClient

internal class InitializeStateLoadWebFactory(
    private val registry: ServicesRegistry,
) : () -> InitializeStateLoadWeb {
    override fun invoke(): InitializeStateLoadWeb {
        // The network-error task is looked up under the same key that
        // InitializeStateConfigWithLoaderFactory uses. Both states therefore draw their
        // network-error handling from that one registry entry.
        return InitializeStateLoadWeb(
            registry.resolveService(
                ServiceKey("", ISDKDispatchers::class)
            ),
            registry.resolveService(
                ServiceKey("", InitializeStateNetworkError::class)
            ),
            registry.resolveService(
                ServiceKey("", HttpClient::class)
            ),
        )
    }
}
