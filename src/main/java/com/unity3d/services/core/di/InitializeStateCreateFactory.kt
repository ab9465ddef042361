/*
 * Builds the InitializeStateCreate task with the shared ISDKDispatchers resolved from the
 * registry. InitializeSDKFactory later looks this task up by its class and passes it into
 * InitializeSDK.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.domain.task.InitializeStateCreate

internal class InitializeStateCreateFactory(
    private val registry: ServicesRegistry,
) : () -> InitializeStateCreate {
    override fun invoke(): InitializeStateCreate {
        return InitializeStateCreate(
            registry.resolveService(
                ServiceKey("", ISDKDispatchers::class)
            ),
        )
    }
}
