package com.fentavio.storyly.config

import com.fentavio.storyly.data.managers.product.STRProductItem

/** The host's product feed: for each automated shoppable story group name, its products. */
class StorylyProductConfig(
    val feed: Map<String, List<STRProductItem>>? = null
)
