package com.cyvazo.sdk.wireframe

import android.view.View
import com.cyvazo.sdk.wireframe.model.Wireframe
import com.cyvazo.sdk.interaction.IdGenerator
import java.util.WeakHashMap

/**
 * A view's instance id in wireframes: the same for the view as long as it lives.
 */
internal object ViewInstanceIds {

    private val ids = WeakHashMap<View, String>()

    fun idOf(view: View): String = synchronized(ids) {
        ids.getOrPut(view) { IdGenerator.nextId().toString() }
    }
}

/** A test on described views, as removeSubviewsIf takes it. */
internal typealias ViewPredicate = (Wireframe.Frame.Scene.Window.View) -> Boolean
