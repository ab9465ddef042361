package com.fentavio.storyly.data.managers.product.feed

import com.fentavio.storyly.config.StorylyProductConfig
import com.fentavio.storyly.data.managers.product.STRProductItem
import org.json.JSONObject
import java.util.Locale
import kotlin.math.roundToInt

/** Fills the product placeholders of automated shoppable stories from the feed's products. */
internal class ProductDistributor(productConfig: StorylyProductConfig) {
    /**
     * Takes products from the front of remainingProductSet for the candidates in order: each bucket
     * gets one product, or for a products placeholder at least its minimum and then, while products
     * remain, up to its maximum. A story that the remaining products cannot fill is left out and
     * takes none. Gives the filled stories, each a new copy of its candidate's story.
     */
    fun distribute(
        eligibleStoryCandidates: List<StoryCandidate>,
        remainingProductSet: MutableList<STRProductItem>
    ): List<JSONObject> = eligibleStoryCandidates.mapNotNull { candidate ->
        val counts = candidate.productBuckets.map { bucket ->
            bucket.placeholders.filterIsInstance<ProductsPlaceholder>().firstOrNull()
                ?.let { it.minProducts..it.maxProducts } ?: 1..1
        }
        if (remainingProductSet.size < counts.sumOf { it.first }) return@mapNotNull null

        candidate.productBuckets.forEachIndexed { i, bucket ->
            bucket.products.clear()
            repeat(counts[i].first) { bucket.products.add(remainingProductSet.removeAt(0)) }
        }
        candidate.productBuckets.forEachIndexed { i, bucket ->
            while (bucket.products.size < counts[i].last && remainingProductSet.isNotEmpty()) {
                bucket.products.add(remainingProductSet.removeAt(0))
            }
        }

        var story = candidate.story.toString()
        candidate.productBuckets.forEach { bucket ->
            bucket.placeholders.forEach { placeholder ->
                // The value goes inside a JSON string, so it is escaped as one.
                val value = JSONObject.quote(valueOf(placeholder, bucket.products.toList()) ?: "")
                story = story.replace("@{${placeholder.name}}", value.substring(1, value.length - 1))
            }
        }
        JSONObject(story)
    }

    /** The placeholder's value from the bucket's first product; a products placeholder lists all ids. */
    private fun valueOf(placeholder: Placeholder, products: List<STRProductItem>): String? {
        val product = products.firstOrNull() ?: return null
        return when (placeholder.type) {
            PlaceholderType.Title -> product.title
            PlaceholderType.Image -> product.imageUrls.getOrNull((placeholder as ImagePlaceholder).index - 1)
            PlaceholderType.CTA -> product.url
            PlaceholderType.Description -> product.desc
            PlaceholderType.Price -> formatPrice(product.price, product.currency)
            PlaceholderType.SalesPrice -> product.salesPrice?.let { formatPrice(it, product.currency) }
            PlaceholderType.Discount -> product.salesPrice?.let { "${((1 - it / product.price) * 100).roundToInt()}%" }
            PlaceholderType.CTAText -> product.ctaText
            PlaceholderType.Products -> products.joinToString(",") { it.productId }
            PlaceholderType.ProductID -> product.productId
            PlaceholderType.ProductGroupID -> product.productGroupId
        }
    }

    private fun formatPrice(price: Float, currency: String): String =
        String.format(Locale.US, "%.2f %s", price, currency)
}
