/*
 * Serializable body of a user score request, carrying language, acquisition source, session
 * statistics, device model and a nested context, with SerialName mapping camelCase properties to
 * snake_case JSON keys.
 */
package com.misano.core.score

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GetUserScoreRequest(
    val language: String,
    @SerialName("organic_non_organic")
    val organicNonOrganic: String,
    @SerialName("ua_network")
    val uaNetwork: String?,
    @SerialName("timezone_offset")
    val timezoneOffset: Int,

    @SerialName("sessions_count")
    val sessionsCount: Int,

    @SerialName("avg_sessions_per_day")
    val avgSessionsPerDay: Double,

    @SerialName("device_model")
    val deviceModel: String,

    val context: GetUserScoreContext
)
