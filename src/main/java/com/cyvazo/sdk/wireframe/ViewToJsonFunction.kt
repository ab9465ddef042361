/*
 * Wraps the view-to-JSON conversion in a function object that can be passed where a function type
 * is expected.
 */
package com.cyvazo.sdk.wireframe

import com.cyvazo.sdk.wireframe.extension.toJSONObject
import com.cyvazo.sdk.wireframe.model.Wireframe

internal object ViewToJsonFunction : (Wireframe.Frame.Scene.Window.View) -> Any {
    override fun invoke(view: Wireframe.Frame.Scene.Window.View): Any = view.toJSONObject()
}
