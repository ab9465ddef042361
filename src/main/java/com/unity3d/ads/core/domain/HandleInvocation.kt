/*
 * Runs the exposed function registered for an invocation's location inside invocation.handle,
 * passing it the invocation's parameters.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.adplayer.ExposedFunctionLocation
import com.unity3d.ads.adplayer.Invocation

internal suspend fun handleInvocation(invocation: Invocation, exposedFunctions: Map<ExposedFunctionLocation, suspend (Array<Any>) -> Any?>) {
    // An unregistered location returns without calling handle.
    val function = exposedFunctions[invocation.location] ?: return
    invocation.handle {
        function(invocation.parameters)
    }
}
