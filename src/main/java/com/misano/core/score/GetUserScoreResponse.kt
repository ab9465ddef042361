/*
 * Decodes the score reply, a JSON object with one numeric score field.
 */
package com.misano.core.score

import kotlinx.serialization.Serializable

@Serializable
data class GetUserScoreResponse(val score: Double)
