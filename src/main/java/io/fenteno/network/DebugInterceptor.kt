/*
 * Interceptor that forwards each request unchanged and returns the response as is.
 * httpLoggingInterceptor builds a separate interceptor with the same pass-through behavior.
 */
package io.fenteno.network

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class DebugInterceptor : Interceptor {

    /**
     * Each call returns a new anonymous instance, so calling it twice gives two distinct
     * interceptors.
     */
    fun httpLoggingInterceptor(): Interceptor {
        return object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val response = chain.proceed(request)
                return response
            }
        }
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()


        val response: Response = chain.proceed(request)

        return response
    }
}
