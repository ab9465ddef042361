/*
 * Describes ListView views as plain view groups, adding only the matched class to
 * ViewGroupDescriptor.
 */
package com.cyvazo.sdk.wireframe

import android.widget.ListView
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor
import kotlin.reflect.KClass

internal open class ListViewDescriptor : ViewGroupDescriptor() {

    override val intendedClass: KClass<*> = ListView::class
}
