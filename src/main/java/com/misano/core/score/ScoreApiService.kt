/*
 * Sends scoring parameters as a POST body with an API token header, decodes the score from the
 * response and returns it in a Result instead of throwing. A private extension first reshapes the
 * parameters into the request type. The companion builds instances whose HTTP client has logging
 * on or off, defaulting to off.
 */
package com.misano.core.score

import com.misano.core.network.HttpClientFactory
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.coroutines.CancellationException

class ScoreApiService(private val client: HttpClient) {

    suspend fun getUserScore(
        token: String,
        parameters: UserScoringParameters,
    ): Result<UserScoreResult> = try {
        val response: GetUserScoreResponse = client.post("v1/get-user-score") {
            header("X-API-TOKEN", token)
            setBody(parameters.toRequest())
        }.body()
        Result.success(UserScoreResult(score = response.score))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    private fun UserScoringParameters.toRequest() = GetUserScoreRequest(
        language = language,
        organicNonOrganic = uaStatus,
        uaNetwork = uaNetwork,
        timezoneOffset = timezoneOffset,
        sessionsCount = sessionsCount,
        avgSessionsPerDay = avgSessionsPerDay,
        deviceModel = deviceModel,
        context = GetUserScoreContext(
            appUserId,
            rudderstackAnonymousId,
            rvnAnonymousId,
            deviceId,
        ),
    )

    companion object {
        fun create() = ScoreApiService(HttpClientFactory.create(false))
        fun create(enableLogging: Boolean) =
            ScoreApiService(HttpClientFactory.create(enableLogging))
    }
}
