/*
 * Collects wireframe views in ascending order of a float key, keeping parallel lists of keys and
 * views aligned index by index.
 */
package com.cyvazo.sdk.wireframe

import com.cyvazo.sdk.wireframe.model.Wireframe

/**
 * Keeps views sorted by ascending order; views with equal order keep their insertion order.
 */
internal class SortedViewBuffer<E>(capacity: Int) {

    private val orders = ArrayList<Float>(capacity)
    val views = ArrayList<Wireframe.Frame.Scene.Window.View>(capacity)

    private var maxOrder = Float.NEGATIVE_INFINITY

    fun hasViews(): Boolean {
        return views.isNotEmpty()
    }

    fun insert(order: Float, view: Wireframe.Frame.Scene.Window.View) {
        // Fast path: an order at or above the largest seen is appended, so equal orders stay in
        // arrival order.
        if (order >= maxOrder) {
            maxOrder = order
            orders.add(order)
            views.add(view)
        } else {
            // Inserts before the first strictly greater order, after any equal ones; e.g. orders
            // [1, 3, 3] with 2 goes in at index 1.
            for (index in 0 until orders.size) {
                if (orders[index] > order) {
                    orders.add(index, order)
                    views.add(index, view)
                    break
                }
            }
        }
    }
}
