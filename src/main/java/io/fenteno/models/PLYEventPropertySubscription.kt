/*
 * Holds the plan and product vendor identifiers of a subscription for event properties, turns them
 * into a JSON string or a map through the shared PLYJsonProvider encoder, and builds them in bulk
 * from subscription data.
 */
package io.fenteno.models

import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.toMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import org.json.JSONObject

@Serializable
data class PLYEventPropertySubscription(

    // The subscription's plan vendor identifier
    val plan: String? = null,

    // The subscription's product vendor identifier
    val product: String? = null,

    ) {
    fun toJson(): String? {
        return try {
            PLYJsonProvider.json.encodeToString(this)
        } catch (err: Throwable) {
            null
        }
    }

    /**
     * Encodes to JSON text, reparses it as a JSONObject and converts that to a map; any exception
     * in these steps yields null.
     */
    fun toMap(): Map<String, Any?>? {
        return try {
            val json = PLYJsonProvider.json.encodeToString(this)
            val jsonObject = JSONObject(json)

            jsonObject.toMap()
        } catch (err: Throwable) {
            null
        }
    }

    companion object {
        /**
         * Keeps input order, one entry per subscription; an empty list gives an empty result.
         */
        fun listFrom(list: List<PLYSubscriptionData>): List<PLYEventPropertySubscription> {

            return list.map {
                PLYEventPropertySubscription(
                    plan = it.plan.vendorId,
                    product = it.product.vendorId
                )
            }
        }
    }
}
