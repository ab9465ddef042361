package com.fentavio.storyly.data.managers.product.feed

import com.fentavio.storyly.data.managers.product.STRProductItem
import org.json.JSONObject

/** The placeholders of one group key (p_<key>_...) of a story and the products they are filled from. */
internal class ProductBucket(
    val placeholders: List<Placeholder>,
    val products: MutableSet<STRProductItem>
)

/** A story of an automated shoppable group with its product buckets, one per group key. */
internal class StoryCandidate(
    val productBuckets: List<ProductBucket>,
    val story: JSONObject
)
