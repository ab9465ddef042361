/*
 * Carries the inputs for a score request. Only appUserId, deviceId, rudderstackAnonymousId and
 * uaNetwork may be null.
 */
package com.misano.core.score

data class UserScoringParameters(
    val avgSessionsPerDay: Double,
    val appUserId: String?,
    val deviceId: String?,
    val rudderstackAnonymousId: String?,
    val rvnAnonymousId: String,
    val deviceModel: String,
    val language: String,
    val uaStatus: String,
    val sessionsCount: Int,
    val timezoneOffset: Int,
    val uaNetwork: String?,
)
