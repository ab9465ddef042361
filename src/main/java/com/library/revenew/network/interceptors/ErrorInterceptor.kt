package com.library.revenew.network.interceptors

import com.library.misano.utils.SdkLogger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs responses with an error status. The response is passed on unchanged, so the caller
 * (Retrofit) still turns it into an HttpException.
 */
class ErrorInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (!response.isSuccessful) {
            SdkLogger.w("ErrorInterceptor", "HTTP ${response.code} for ${request.method} ${request.url}")
        }
        return response
    }
}
