/*
 * Builds the InitializeStateError task with the shared ISDKDispatchers from the registry.
 * InitializeSDKFactory resolves this task by its class when it builds InitializeSDK.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.domain.task.InitializeStateError

internal class InitializeStateErrorFactory(
    private val registry: ServicesRegistry,
) : () -> InitializeStateError {
    override fun invoke(): InitializeStateError {
        return InitializeStateError(
            registry.resolveService(
                ServiceKey("", ISDKDispatchers::class)
            ),
        )
    }
}
