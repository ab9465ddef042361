/*
 * Posts batches of analytics events: sendEvents wraps the list in an EventBody and builds a
 * Retrofit proxy from the shared service's retrofit on every call.
 */
package io.fenteno.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

internal class PLYAnalyticsRepository(
    private val service: AnalyticsService,
) {

    interface AnalyticsApiService {
        @POST("events")
        suspend fun sendEvents(@Body body: EventBody): Response<Void>
    }

    suspend fun sendEvents(events: List<EventDto>): Response<Void> {
        val apiService = service.retrofit.create(AnalyticsApiService::class.java)
        return apiService.sendEvents(EventBody(events))
    }
}
