/*
 * Scans a story's JSON text for placeholder tokens and groups them by the alphanumeric id that
 * follows the "p_" prefix. parseStory runs the outer pattern over the whole serialized story. It
 * passes each inner token to parsePlaceholder, which returns a typed Placeholder or null. Because
 * every typed pattern must match the entire token, a token gets at most one type.
 */
package com.fentavio.storyly.data.managers.product.feed

import org.json.JSONObject

internal class PlaceholderParser {
    /**
     * Group 1 is the token inside the braces and group 2 is its id. For example, "@{p_abc_title}"
     * gives "p_abc_title" and "abc". The lazy ".+?" ends each token at the first closing brace.
     */
    val placeholderPattern = """@\{(p_(\p{Alnum}+).+?)\}""".toRegex()
    val titlePattern = """p_\p{Alnum}+_title""".toRegex()
    val imagePattern = """p_\p{Alnum}+_image_(\d+)""".toRegex()
    val ctaPattern = """p_\p{Alnum}+_cta""".toRegex()
    val descriptionPattern = """p_\p{Alnum}+_desc""".toRegex()
    val pricePattern = """p_\p{Alnum}+_price""".toRegex()
    val salesPricePattern = """p_\p{Alnum}+_s_price""".toRegex()
    val discountPattern = """p_\p{Alnum}+_discount""".toRegex()
    val ctaTextPattern = """p_\p{Alnum}+_cta_text""".toRegex()
    val productsPattern = """p_\p{Alnum}+_products""".toRegex()
    val productGroupIdPattern = """p_\p{Alnum}+_pgid""".toRegex()
    val productIdPattern = """p_\p{Alnum}+_pid""".toRegex()

    fun parseStory(story: JSONObject): Map<String, List<Placeholder>> = try {
        val placeholders = mutableMapOf<String, MutableList<Placeholder>>()

        placeholderPattern.findAll(story.toString()).iterator().forEach { matchResult ->
            val groupId = matchResult.groupValues[2]
            // An id gets a list as soon as it is seen, so an id whose tokens are all unrecognized
            // still maps to an empty list.
            if (!placeholders.containsKey(groupId)) {
                placeholders[groupId] = mutableListOf()
            }
            parsePlaceholder(matchResult.groupValues[1])?.let { placeholder ->
                placeholders[groupId]?.add(placeholder)
            }
        }

        placeholders
    } catch (e: Exception) {
        // Any failure, including a too-large image index, discards every group found so far.
        emptyMap()
    }

    fun parsePlaceholder(placeholder: String): Placeholder? = when {
        titlePattern.matches(placeholder) -> Placeholder(placeholder, PlaceholderType.Title)
        // The trailing digits become the index, so "p_abc_image_2" yields 2.
        imagePattern.matches(placeholder) -> imagePattern.matchEntire(placeholder)?.groupValues?.let { ImagePlaceholder(placeholder, it[1].toInt()) }
        ctaPattern.matches(placeholder) -> Placeholder(placeholder, PlaceholderType.CTA)
        descriptionPattern.matches(placeholder) -> Placeholder(placeholder, PlaceholderType.Description)
        pricePattern.matches(placeholder) -> Placeholder(placeholder, PlaceholderType.Price)
        salesPricePattern.matches(placeholder) -> Placeholder(placeholder, PlaceholderType.SalesPrice)
        discountPattern.matches(placeholder) -> Placeholder(placeholder, PlaceholderType.Discount)
        ctaTextPattern.matches(placeholder) -> Placeholder(placeholder, PlaceholderType.CTAText)
        // Products placeholders always carry the bounds 1 and 5.
        productsPattern.matches(placeholder) -> ProductsPlaceholder(placeholder, minProducts = 1, maxProducts = 5)
        productIdPattern.matches(placeholder) -> Placeholder(placeholder, PlaceholderType.ProductID)
        productGroupIdPattern.matches(placeholder) -> Placeholder(placeholder, PlaceholderType.ProductGroupID)
        else -> null
    }
}
