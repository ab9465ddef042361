package com.library.misano.config

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Maps a Firebase JSON value to a set of "offer types" (user types keys)
 * that should be visible for the current user based on purchased products.
 *
 * If json is null:
 * - returns only non_sub
 *
 * If json is valid:
 * - read the user types map
 * - for each type, check if any product id is in purchasedProducts
 * - if it is: this offer type should be visible
 *
 * If nothing matches at all:
 * - just return non_sub as fallback
 */
object OfferTypesVisibilityMapper {

    data class Root(
        val userTypes: Map<String, Products>
    )

    data class Products(
        val productIds: List<String>
    )

    /**
     * A JSON array, or a "userTypes" key that is missing, fails in parsing or iteration and ends
     * in the catch fallback.
     */
    fun map(
        json: Any?,
        purchasedProducts: Set<String>
    ): Set<String> {
        // 1) If remote config is totally missing, fall back to non_sub
        if (json == null) {
            return setOf("non_sub")
        }

        return try {
            val gson = Gson()
            val type = object : TypeToken<Root>() {}.type
            // No naming policy is set, so the keys must be camelCase ("userTypes", "productIds"),
            // unlike UserTypesMappingMapper.
            val root: Root = gson.fromJson(json.toString(), type)

            val visibleTypes = mutableSetOf<String>()

            // Check each user type against purchased products
            root.userTypes.forEach { (userTypeKey, products) ->
                val hasMatch = products.productIds.any { productId ->
                    purchasedProducts.contains(productId)
                }
                if (hasMatch) {
                    visibleTypes.add(userTypeKey)
                }
            }

            // 2) If we didn't match anything at all, fall back to non_sub
            if (visibleTypes.isEmpty()) {
                visibleTypes.add("non_sub")
            }

            visibleTypes
        } catch (e: Exception) {
            // If parsing fails, fall back to showing non_sub so the app works
            setOf("non_sub")
        }
    }
}
