/*
 * Maps a fragment class to the wireframe view type it is recorded as.
 */
package com.cyvazo.sdk.wireframe.identifier

import com.cyvazo.sdk.wireframe.model.Wireframe
import kotlin.reflect.KClass

interface FragmentTypeIdentifier {
    fun identify(fragmentClass: KClass<out Any>): Wireframe.Frame.Scene.Window.View.Type
}
