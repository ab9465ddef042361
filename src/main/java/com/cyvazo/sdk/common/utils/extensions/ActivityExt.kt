/*
 * Look up an activity's content frame and the hierarchy root above it, null when not found.
 */
package com.cyvazo.sdk.common.utils.extensions

import android.app.Activity
import android.view.View
import android.view.ViewGroup

val Activity.contentView: ViewGroup?
    get() = findViewById(android.R.id.content)

val Activity.rootView: View?
    get() = contentView?.rootView
