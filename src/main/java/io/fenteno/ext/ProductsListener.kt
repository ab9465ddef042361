/*
 * Receives the outcome of a products request: a list of products, or an error.
 */
package io.fenteno.ext

import io.fenteno.models.PLYProduct

interface ProductsListener {
    fun onSuccess(products: List<PLYProduct>)
    fun onFailure(error: Throwable)
}
