/*
 * Applies RequestExecutor.timeoutMillis as the connect, read and write timeout of each call that
 * passes through this interceptor.
 */
package com.skt.tid.network.client

import com.skt.tid.network.RequestExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response

class TimeoutInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // The value is read on every call, so a change takes effect on the next request without
        // rebuilding the shared client.
        val timeout = RequestExecutor.timeoutMillis
        val connectTimeout = chain.withConnectTimeout(timeout, TimeUnit.MILLISECONDS)
        val readTimeout = connectTimeout.withReadTimeout(timeout, TimeUnit.MILLISECONDS)
        val writeTimeout = readTimeout.withWriteTimeout(timeout, TimeUnit.MILLISECONDS)
        return writeTimeout.proceed(chain.request())
    }
}
