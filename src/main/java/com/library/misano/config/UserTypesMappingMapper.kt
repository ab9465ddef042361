package com.library.misano.config

/**
 * Parses the simplified user-types mapping.
 *
 * Expected JSON (no required keys):
 * {
 *   "user_types": {
 *     "non_sub": { "product_ids": [] },
 *     "user":    { "product_ids": ["apple_wait"] }
 *   }
 * }
 */
object UserTypesMappingMapper {
    data class Root(
        val userTypes: Map<String, Products> = emptyMap()
    )

    data class Products(
        val productIds: List<String> = emptyList()
    )

    fun parse(jsonString: String?): Map<String, Set<String>> {
        if (jsonString.isNullOrBlank()) return emptyMap()
        return try {
            // Maps "user_types" and "product_ids" onto the camelCase fields.
            val gson = com.google.gson.GsonBuilder()
                .setFieldNamingPolicy(com.google.gson.FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create()
            val root = gson.fromJson<Root>(jsonString, object : com.google.gson.reflect.TypeToken<Root>() {}.type)
            // fromJson returns null for the literal "null", which gives an empty map.
            root?.userTypes
            ?.mapValues { (_, products) -> products.productIds.toSet() }
            ?: emptyMap()
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Unlike OfferTypesVisibilityMapper, there is no "non_sub" fallback: no match gives an empty
     * list.
     */
    fun match(mapping: Map<String, Set<String>>, purchasedProducts: Set<String>): List<String> {
        // Collect the types that have any matching product
        val matchedKeys = mutableMapOf<String, Set<String>>()
        mapping.forEach { (key, productIds) ->
            if (productIds.any { purchasedProducts.contains(it) }) {
                matchedKeys[key] = productIds
            }
        }
        // Return just the keys as a sorted list
        return matchedKeys.keys.sorted()
    }
}
