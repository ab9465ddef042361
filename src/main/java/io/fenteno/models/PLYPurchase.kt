/*
 * Turns a purchase response into subscription data by resolving each entry's plan id against the
 * full product list and pairing it with the product and plan found.
 */
package io.fenteno.models

import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.Fenteno
import io.fenteno.ext.StoreType

/**
 * Active subscriptions come first, then non-consumables, each rebuilt as a PLYSubscription
 * carrying the matched plan.
 */
internal suspend fun PLYPurchaseResponse.toSubscriptionData(): List<PLYSubscriptionData> {
    val allProducts = Fenteno.allProducts()
    // mapNotNull drops entries whose plan id resolves to nothing, so two subscriptions with one
    // unknown plan yield one item.
    return subscriptions.mapNotNull { subscription ->
        allProducts.findProductAndPlan(subscription.planId)?.let { (product, plan) ->
            PLYSubscriptionData(
                data = subscription.copy(plan = plan),
                plan = plan,
                product = product
            )
        }
    } + nonConsumables.mapNotNull { nonConsumable ->
        allProducts.findProductAndPlan(nonConsumable.planId)?.let { (product, plan) ->
            PLYSubscriptionData(
                data = PLYSubscription(
                    id = nonConsumable.id,
                    planId = nonConsumable.planId,
                    storeType = nonConsumable.storeType,
                    environment = nonConsumable.environment,
                    contentId = nonConsumable.contentId,
                    purchaseToken = nonConsumable.purchaseToken,
                    plan = plan
                ),
                plan = plan,
                product = product
            )
        }
    }
}
