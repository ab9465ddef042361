/*
 * Receives the outcome of a product request: a possibly null product, or an error.
 */
package io.fenteno.ext

import io.fenteno.models.PLYProduct

interface ProductListener {
    fun onSuccess(product: PLYProduct?)
    fun onFailure(error: Throwable)
}
