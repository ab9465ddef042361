/*
 * Describes Spinner views as plain view groups, adding only the matched class to
 * ViewGroupDescriptor.
 */
package com.cyvazo.sdk.wireframe

import android.widget.Spinner
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor
import kotlin.reflect.KClass

internal open class SpinnerDescriptor : ViewGroupDescriptor() {

    override val intendedClass: KClass<*> = Spinner::class
}
