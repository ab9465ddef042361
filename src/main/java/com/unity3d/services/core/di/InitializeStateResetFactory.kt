/*
 * Builds the InitializeStateReset task with the shared ISDKDispatchers from the registry.
 * InitializeSDKFactory resolves this task by its class and passes it to InitializeSDK.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.domain.task.InitializeStateReset

internal class InitializeStateResetFactory(
    private val registry: ServicesRegistry,
) : () -> InitializeStateReset {
    override fun invoke(): InitializeStateReset {
        return InitializeStateReset(
            registry.resolveService(
                ServiceKey("", ISDKDispatchers::class)
            ),
        )
    }
}
