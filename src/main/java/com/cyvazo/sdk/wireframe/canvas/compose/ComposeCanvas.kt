package com.cyvazo.sdk.wireframe.canvas.compose

import android.graphics.Canvas
import android.view.View

/**
 * A canvas that Compose content is drawn into for the wireframe. SmartlookDrawModifier tells it
 * which marked nodes are being drawn (a opens a node, d closes it) and which Android views they
 * hold, so their ids and sensitivity are known while their drawing goes on.
 */
internal class ComposeCanvas : Canvas() {

    class Node(val name: String, val id: String?, val isSensitive: Boolean?)

    /** The marked nodes being drawn, innermost last. */
    val openNodes = ArrayList<Node>()

    /** Android views held by marked nodes, with their marks. */
    val heldViews = ArrayList<Pair<View, SmartlookDrawModifier>>()

    /** A node is sensitive when it, or the nearest enclosing node that says so, is marked sensitive. */
    val isDrawingSensitive: Boolean
        get() = openNodes.lastOrNull { it.isSensitive != null }?.isSensitive == true

    fun a(view: View, modifier: SmartlookDrawModifier) {
        heldViews += view to modifier
    }

    fun a(modifier: SmartlookDrawModifier, name: String) {
        openNodes += Node(name, modifier.id, modifier.isSensitive)
    }

    fun d() {
        if (openNodes.isNotEmpty()) openNodes.removeAt(openNodes.lastIndex)
    }
}
