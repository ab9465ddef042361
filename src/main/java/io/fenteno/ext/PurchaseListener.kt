/*
 * Receives each change in purchase state through a single callback.
 */
package io.fenteno.ext

interface PurchaseListener {
    fun onPurchaseStateChanged(state: State)
}
