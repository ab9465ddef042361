/*
 * Builds TriggerInitializeListener from the SDK dispatchers resolved by type.
 * InitializeBoldSdkProvider then receives the result as one of its fifteen collaborators.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.TriggerInitializeListener
import com.unity3d.services.core.domain.ISDKDispatchers

internal class TriggerInitializeListenerProvider(
    private val registry: ServicesRegistry,
) : Function0<TriggerInitializeListener> {
    override fun invoke(): TriggerInitializeListener {
        return ServiceProvider.provideTriggerInitializeListener(
            registry.resolveService(
                ServiceKey(
                    named = "",
                    type = ISDKDispatchers::class,
                )
            ) as ISDKDispatchers
        )
    }
}
