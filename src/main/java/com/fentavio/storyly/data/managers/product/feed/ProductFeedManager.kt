/*
 * Turns automated shoppable story groups into concrete story groups by filling their placeholder
 * stories with products from the configured feed, keyed by group name. requestProcessingIfFeed
 * marks those groups' stories as having products and fires its callback if any group has a
 * non-empty feed entry. buildStoryGroups rewrites the groups' JSON: it parses placeholders per
 * story, gives candidates and a working product list to one ProductDistributor over repeated
 * rounds, and decodes the results. A group that fails at any step is dropped without an error.
 */
package com.fentavio.storyly.data.managers.product.feed

import com.fentavio.storyly.StoryGroupType
import com.fentavio.storyly.config.StorylyProductConfig
import com.fentavio.storyly.data.StoryGroup
import com.fentavio.storyly.data.StorylyData
import com.fentavio.storyly.data.managers.product.STRProductItem
import com.fentavio.storyly.util.iterator
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import org.json.JSONArray
import org.json.JSONObject

internal class ProductFeedManager {
    private val placeholderParser by lazy { PlaceholderParser() }
    /**
     * Unknown keys are ignored so extra fields in the rewritten group JSON do not fail decoding.
     */
    private val jsonParser by lazy { Json { ignoreUnknownKeys = true } }

    fun requestProcessingIfFeed(
        storylyData: StorylyData,
        productConfig: StorylyProductConfig,
        onProcessRequested: () -> Unit
    ) {
        val automatedShoppableStoryGroups = storylyData.storyGroups.filter {
            it.type == StoryGroupType.AUTOMATED_SHOPPABLE
        }

        if (automatedShoppableStoryGroups.isNotEmpty()) {

            automatedShoppableStoryGroups.forEach { storyGroup ->
                storyGroup.stories.forEach {
                    // Stories are flagged even when no feed is configured.
                    it.hasProducts = true
                }
            }

            productConfig.feed?.let { feed ->
                automatedShoppableStoryGroups.mapNotNull {
                    it.name
                }.intersect(feed.keys).forEach { key ->
                    if (feed[key]?.isNotEmpty() == true) {
                        // The return leaves the whole function, so the callback fires at most once
                        // per call.
                        onProcessRequested()
                        return
                    }
                }
            }
        }
    }

    fun buildStoryGroups(
        productConfig: StorylyProductConfig,
        storyGroupsJson: JSONArray
    ): List<StoryGroup> {

        // With no feed, nothing is built, not even for non-shoppable groups.
        if (productConfig.feed.isNullOrEmpty()) {
            return emptyList()
        }

        // One distributor serves every group in this call.
        val distributor = ProductDistributor(productConfig)

        val buildStoryGroupsJson = JSONArray()

        storyGroupsJson.iterator().forEach { storyGroupJson ->
            try {
                // Groups of other types are skipped and never appear in the result.
                if (storyGroupJson.get("type") != StoryGroupType.AUTOMATED_SHOPPABLE.customName) {
                    return@forEach
                }

                // An empty product list is treated the same as a missing feed entry.
                val remainingProducts = productConfig.feed?.get(storyGroupJson.getString("name"))?.ifEmpty { null }
                if (remainingProducts == null) {
                    // This clears the input group's stories, but the group is not added to the
                    // output.
                    storyGroupJson.put("stories", buildJsonArray {})
                    return@forEach
                }

                // A fresh list of copied items, so the distributor can remove from it without
                // changing the feed's own list.
                val remainingProductSet = remainingProducts.map { it.copy() }.toMutableList()

                // Stories are shuffled first. A story with no placeholder ids maps to null and is
                // dropped.
                val storyCandidates = (storyGroupJson.get("stories") as JSONArray)
                    .iterator()
                    .asSequence()
                    .toList()
                    .shuffled()
                    .map { storyJson ->
                        StoryCandidate(
                            productBuckets = placeholderParser.parseStory(storyJson)
                                .values
                                .toList()
                                .ifEmpty { null }
                                ?.map {
                                    // Each placeholder id in a story becomes one bucket that
                                    // starts with no products.
                                    ProductBucket(
                                        placeholders = it,
                                        products = mutableSetOf()
                                    )
                                } ?: return@map null,
                            story = storyJson
                        )
                    }.mapNotNull { it }

                // Progress is measured by the size of remainingProductSet before and after each
                // round.
                var initialRequiredProductCount = remainingProductSet.size
                val buildStoriesJson = JSONArray().apply {
                    distributor.distribute(
                        eligibleStoryCandidates = storyCandidates,
                        remainingProductSet = remainingProductSet
                    ).forEach {
                        put(it)
                    }
                }

                // Rounds repeat while the last round used some products and products remain. With
                // 7 products, if round one leaves 2, round two runs. The loop then stops at 0
                // left, or when the round leaves the count at 2.
                while (initialRequiredProductCount != remainingProductSet.size && remainingProductSet.isNotEmpty()) {
                    initialRequiredProductCount = remainingProductSet.size

                    // Candidates are reshuffled each round, so leftover products can land on a
                    // different story order.
                    distributor.distribute(
                        eligibleStoryCandidates = storyCandidates.shuffled(),
                        remainingProductSet = remainingProductSet
                    ).forEach {
                        buildStoriesJson.put(it)
                    }
                }

                storyGroupJson.put("stories", buildStoriesJson)

                // Only groups that reach this point are returned.
                buildStoryGroupsJson.put(storyGroupJson)
            } catch (e: Exception) {
                // no-op
            }
        }

        if (buildStoryGroupsJson.length() > 0) {
            val storyGroups = mutableListOf<StoryGroup>()
            buildStoryGroupsJson.iterator().forEach { storyGroupJson ->
                try {
                    // Each group is decoded on its own, so one bad group does not drop the others.
                    storyGroups.add(jsonParser.decodeFromString(StoryGroup, storyGroupJson.toString()))
                } catch (e: Exception) {
                    // no-op
                }
            }
            return storyGroups.toList()
        }

        return emptyList()
    }
}
