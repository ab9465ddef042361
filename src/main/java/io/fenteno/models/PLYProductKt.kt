/*
 * Finds the first product, in list order, whose plans include the given plan id.
 */
package io.fenteno.models

fun List<PLYProduct>.findProductAndPlan(planId: String?): Pair<PLYProduct, PLYPlan>? {
    when (planId) {
        null -> return null
        else -> {
            // The return inside these inline lambdas exits the whole function on the first match.
            forEach { product ->
                product.plans.find { plan ->
                    plan.id == planId
                }?.let { plan ->
                    return Pair(product, plan)
                }
            }
        }
    }
    return null
}
