package com.cyvazo.sdk.common.utils.extensions

import android.view.View
import java.util.WeakHashMap

/**
 * The id that the app gives a view for recording, kept while the view lives.
 */
private val viewIds = WeakHashMap<View, String>()

internal fun View.getSmartlookId(): String? = synchronized(viewIds) { viewIds[this] }

internal fun View.setSmartlookId(value: String?) {
    synchronized(viewIds) { if (value == null) viewIds.remove(this) else viewIds[this] = value }
}
