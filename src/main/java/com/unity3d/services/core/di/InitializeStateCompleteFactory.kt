/*
 * Builds the InitializeStateComplete task, whose only dependency is the shared ISDKDispatchers
 * resolved from the registry when invoke runs. InitializeSDKFactory then resolves this task by its
 * class.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.domain.task.InitializeStateComplete

internal class InitializeStateCompleteFactory(
    private val registry: ServicesRegistry,
) : () -> InitializeStateComplete {
    override fun invoke(): InitializeStateComplete {
        return InitializeStateComplete(
            registry.resolveService(
                ServiceKey("", ISDKDispatchers::class)
            ),
        )
    }
}
