/*
 * Works out which user types a buyer belongs to from a JSON config that maps each user type to
 * product-id patterns. A user type is kept when any of its patterns matches any purchased product.
 * A missing, blank or unparseable config, or no match at all, yields only the default "non_sub"
 * type.
 */
package com.misano.core.spiderweb

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

object OfferVisibilityParser {

    private const val KEY_USER_TYPES = "userTypes"
    private const val KEY_USER_TYPES_SNAKE_CASE = "user_types"
    private const val KEY_PRODUCT_IDS = "productIds"
    private const val KEY_PRODUCT_IDS_SNAKE_CASE = "product_ids"
    private const val DEFAULT_USER_TYPE = "non_sub"

    private val json = Json { ignoreUnknownKeys = true }

    fun parse(jsonString: String?, purchasedProducts: Set<String>): Set<String> {
        if (jsonString.isNullOrBlank()) return setOf(DEFAULT_USER_TYPE)

        return try {
            val root = json.parseToJsonElement(jsonString).jsonObject
            // The camel-case key is preferred when both spellings are present.
            val userTypes =
                (root[KEY_USER_TYPES] ?: root[KEY_USER_TYPES_SNAKE_CASE])?.jsonObject
                    ?: return setOf(DEFAULT_USER_TYPE)

            val result = mutableSetOf<String>()
            userTypes.forEach { (userType, values) ->
                val productIds =
                    (values.jsonObject[KEY_PRODUCT_IDS] ?: values.jsonObject[KEY_PRODUCT_IDS_SNAKE_CASE])
                        ?.jsonArray
                        ?.mapNotNull { (it as? JsonPrimitive)?.content }
                        ?: emptyList()

                // For example, the patterns ["premium_*"] and the purchases {"premium_month"} add
                // this user type.
                if (productIds.any { pattern ->
                        purchasedProducts.any { product -> matchesPattern(pattern, product) }
                    }) {
                    result.add(userType)
                }
            }

            if (result.isEmpty()) result.add(DEFAULT_USER_TYPE)
            result
        } catch (e: Exception) {
            // A wrong shape, such as a user type value that is not an object, also falls back
            // here.
            setOf(DEFAULT_USER_TYPE)
        }
    }

    /**
     * Each '*' matches any run of characters, and every other character matches literally, so
     * "a.*" accepts "a.b" but not "axb".
     */
    private fun matchesPattern(pattern: String, value: String): Boolean {
        if (!pattern.contains('*')) return pattern == value
        val regex = buildString {
            append('^')
            for (c in pattern) {
                when (c) {
                    '*' -> append(".*")
                    else -> append(Regex.escape(c.toString()))
                }
            }
            append('$')
        }
        return Regex(regex).matches(value)
    }
}
