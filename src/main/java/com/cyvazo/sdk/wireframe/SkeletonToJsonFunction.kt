/*
 * Wraps the skeleton-to-JSON conversion in a function object, so it can be passed wherever a
 * function type is expected.
 */
package com.cyvazo.sdk.wireframe

import com.cyvazo.sdk.wireframe.extension.toJSONObject
import com.cyvazo.sdk.wireframe.model.Wireframe

internal object SkeletonToJsonFunction : (Wireframe.Frame.Scene.Window.View.Skeleton) -> Any {
    override fun invoke(skeleton: Wireframe.Frame.Scene.Window.View.Skeleton): Any = skeleton.toJSONObject()
}
