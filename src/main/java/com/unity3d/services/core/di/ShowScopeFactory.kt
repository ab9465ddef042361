/*
 * Produces the l0_2 value that ServiceProvider.provideShowScope builds from the SDK dispatchers, a
 * CoroutineExceptionHandler named "sdk" and a y1_2 named "public_job", all taken from the
 * registry.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.domain.ISDKDispatchers

import kotlin.jvm.functions.Function0

import kotlinx.coroutines.CoroutineExceptionHandler

import qk.l0_2
import qk.y1_2

internal class ShowScopeFactory(
    val registry: ServicesRegistry
) : Function0<l0_2> {
    /**
     * Provides the scope for showing ads
     */
    override fun invoke(): l0_2 {
        // The two named keys select specific registry entries. The handler and the y1_2 here are
        // the ones registered under those names, not other entries of the same type.
        return ServiceProvider.provideShowScope(
            registry.resolveService(ServiceKey("", ISDKDispatchers::class)) as ISDKDispatchers,
            registry.resolveService(ServiceKey("sdk", CoroutineExceptionHandler::class)) as CoroutineExceptionHandler,
            registry.resolveService(ServiceKey("public_job", y1_2::class)) as y1_2
        )
    }

}
