/*
 * Supplies the AdRepository straight from ServiceProvider; it has no registry dependencies, so it
 * is a stateless object rather than a class.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.data.repository.AdRepository

import kotlin.jvm.functions.Function0

internal object AdRepositoryFactory : Function0<AdRepository> {
    /**
     * Provides the ad repository
     */
    override fun invoke(): AdRepository {
        return ServiceProvider.provideAdRepository()
    }
}
