/*
 * A singleton factory that obtains the ISDKDispatchers from ServiceProvider and makes no registry
 * lookups of its own.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.domain.ISDKDispatchers

internal object SdkDispatchersFactory : () -> ISDKDispatchers {

    override fun invoke(): ISDKDispatchers {
        return ServiceProvider.provideSDKDispatchers()
    }
}
