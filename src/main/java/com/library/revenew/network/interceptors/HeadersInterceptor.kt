/*
 * Rewrites each request to declare a JSON body and ask for JSON back, then passes it down the
 * chain.
 */
package com.library.revenew.network.interceptors

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the JSON content headers to every request.
 */
class HeadersInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any value of the same name set earlier instead of adding a second one.
        val request = chain.request().newBuilder()
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .build()
        return chain.proceed(request)
    }
}
