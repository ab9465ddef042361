/*
 * Network-level interceptor that passes each request on unchanged and returns the server's
 * response as received.
 */
package io.fenteno.network

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class DebugDatadogInterceptor : Interceptor {
    
    
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        
        val response: Response = chain.proceed(request)
        

        return response
    }
}
