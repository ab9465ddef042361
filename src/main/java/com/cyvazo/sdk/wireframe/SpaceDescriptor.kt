/*
 * Describes Space views with ViewDescriptor's default behaviour, overriding only the class it
 * targets.
 */
package com.cyvazo.sdk.wireframe

import android.widget.Space
import com.cyvazo.sdk.wireframe.descriptor.ViewDescriptor
import kotlin.reflect.KClass

internal class SpaceDescriptor : ViewDescriptor() {

    override val intendedClass: KClass<*> = Space::class
}
