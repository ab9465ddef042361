/*
 * Builds an InMemoryAsyncTokenStorage from a Handler bound to the main thread's Looper, the
 * process-wide SDKMetrics instance and the TokenStorage resolved from the registry.
 */
package com.unity3d.services.core.di

import android.os.Handler
import android.os.Looper
import com.unity3d.services.ads.token.AsyncTokenStorage
import com.unity3d.services.ads.token.InMemoryAsyncTokenStorage
import com.unity3d.services.ads.token.TokenStorage
import com.unity3d.services.core.request.metrics.SDKMetrics

internal class AsyncTokenStorageFactory(
    private val registry: ServicesRegistry,
): () -> AsyncTokenStorage {

    override fun invoke(): AsyncTokenStorage {
        // The first argument is passed as null. The arguments are positional, so their order must
        // match the constructor's parameters.
        return InMemoryAsyncTokenStorage(
            null,
            Handler(Looper.getMainLooper()),
            SDKMetrics.getInstance(),
            registry.resolveService(ServiceKey("", TokenStorage::class))
        )
    }
}
