package com.library.misano.score

import com.google.gson.annotations.SerializedName

/**
 * Response carrying the user's score.
 */
data class GetUserScoreResponse(
    @SerializedName("score") val score: Double
)
