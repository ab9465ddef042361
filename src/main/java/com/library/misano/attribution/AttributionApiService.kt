package com.library.misano.attribution

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Attribution endpoint, relative to the network layer's base URL.
 */
interface AttributionApiService {
    @POST("v1/attribution")
    suspend fun getAttribution(@Body request: AttributionRequest): AttributionResponse
}
