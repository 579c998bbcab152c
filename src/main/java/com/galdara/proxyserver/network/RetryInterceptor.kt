package com.galdara.proxyserver.network

import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Makes up to maxRetries calls; with zero or less it never calls the server and returns the 500
 * with "Unknown error".
 */
class RetryInterceptor(private val maxRetries: Int) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var lastException: Exception? = null

        for (attempt in 0 until maxRetries) {
            try {
                val request = chain.request()
                val response = chain.proceed(request)
                if (response.isSuccessful) {
                    return response
                }
                // The failed response is closed before the next proceed(), since an interceptor
                // may call proceed again only after closing the earlier response.
                response.close()
            } catch (e: Exception) {
                // Only the last exception is kept for the message; a run that ends on an
                // unsuccessful status keeps any earlier exception.
                lastException = e
            }
        }

        // All attempts failed: answer with a synthetic 500 response
        return Response.Builder()
            .request(chain.request())
            .protocol(chain.connection()?.protocol() ?: Protocol.HTTP_1_1)
            .code(500)
            .message(lastException?.localizedMessage ?: "Unknown error")
            .body(ResponseBody.create(null, ""))
            .build()
    }
}
