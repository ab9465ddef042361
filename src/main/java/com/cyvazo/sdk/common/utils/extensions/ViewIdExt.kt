package com.cyvazo.sdk.common.utils.extensions

import android.view.View
import java.util.WeakHashMap

/**
 * The id that the app gives a view for recording, kept while the view lives.
 */
private val smartlookIds = WeakHashMap<View, String>()

internal fun View.getSmartlookId(): String? = synchronized(smartlookIds) { smartlookIds[this] }

internal fun View.setSmartlookId(value: String?) {
    synchronized(smartlookIds) { if (value == null) smartlookIds.remove(this) else smartlookIds[this] = value }
}
