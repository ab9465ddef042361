package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.GetSharedDataTimestamps

import kotlin.jvm.functions.Function0

/**
 * Takes no registry, so this factory resolves no other services itself.
 */
internal object SharedDataTimestampsFactory : Function0<GetSharedDataTimestamps> {
    /**
     * Provides the use case for shared data timestamps
     */
    override fun invoke(): GetSharedDataTimestamps {
        return ServiceProvider.provideGetSharedDataTimestamps()
    }
}
