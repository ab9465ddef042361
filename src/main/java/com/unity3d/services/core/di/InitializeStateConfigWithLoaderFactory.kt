/*
 * Builds InitializeStateConfigWithLoader from four registry services: the dispatchers, an
 * InitializeStateNetworkError task, the TokenStorage and an SDKMetricsSender.
 * InitializeStateLoadWebFactory also resolves the InitializeStateNetworkError key, and
 * AsyncTokenStorageFactory also resolves the TokenStorage key.
 */
package com.unity3d.services.core.di

import com.unity3d.services.ads.token.TokenStorage
import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.domain.task.InitializeStateConfigWithLoader
import com.unity3d.services.core.domain.task.InitializeStateNetworkError
import com.unity3d.services.core.request.metrics.SDKMetricsSender

internal class InitializeStateConfigWithLoaderFactory(
    private val registry: ServicesRegistry,
) : () -> InitializeStateConfigWithLoader {
    override fun invoke(): InitializeStateConfigWithLoader {
        // The arguments are positional, so the order of these lookups must follow the
        // constructor's parameter order.
        return InitializeStateConfigWithLoader(
            registry.resolveService(
                ServiceKey("", ISDKDispatchers::class)
            ),
            registry.resolveService(
                ServiceKey("", InitializeStateNetworkError::class)
            ),
            registry.resolveService(
                ServiceKey("", TokenStorage::class)
            ),
            registry.resolveService(
                ServiceKey("", SDKMetricsSender::class)
            ),
        )
    }
}
