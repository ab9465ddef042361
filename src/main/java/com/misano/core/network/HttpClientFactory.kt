/*
 * Builds Ktor HTTP clients that exchange JSON with one base URL, optionally logging traffic. Each
 * create call returns a new client with its own plugins, so nothing is shared between calls. The
 * base URL is read when the client is built, so changing the system property later only affects
 * clients created afterwards.
 */
package com.misano.core.network

import io.ktor.client.HttpClient
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

object HttpClientFactory {
    private const val BASE_URL = "https://api.scoring.example/"

    fun create(enableLogging: Boolean = false): HttpClient {
        return HttpClient {
            install(ContentNegotiation) {
                json(Json {
                    // Unknown response fields are skipped instead of failing decoding, relaxed
                    // JSON syntax is accepted, and properties holding default values are still
                    // written out.
                    ignoreUnknownKeys = true
                    isLenient = true
                    encodeDefaults = true
                })
            }

            if (enableLogging) {
                install(Logging) {
                    level = LogLevel.BODY
                }
            }

            defaultRequest {
                // The system property "misano.score.baseUrl", when set, points scoring at another
                // host.
                url(System.getProperty("misano.score.baseUrl") ?: BASE_URL)
                // Applies to every request unless a request sets its own content type.
                contentType(ContentType.Application.Json)
            }
        }
    }
}
