/*
 * Receives the outcome of a plan request: a possibly null plan, or an error.
 */
package io.fenteno.ext

import io.fenteno.models.PLYPlan

interface PlanListener {
    fun onSuccess(plan: PLYPlan?)
    fun onFailure(error: Throwable)
}
