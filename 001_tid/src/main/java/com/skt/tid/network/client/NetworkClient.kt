/*
 * Holds the one OkHttpClient shared by all callers, limited to the modern and compatible TLS
 * connection specs, with the timeout and traffic-tagging interceptors run on each call.
 */
package com.skt.tid.network.client

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

object NetworkClient {
    /**
     * Volatile so that a client set inside the synchronized block is seen by threads that take the
     * unlocked fast path.
     */
    @Volatile
    private var cachedClient: OkHttpClient? = null

    /**
     * Redirects are not followed, so a 302 comes back to the caller as is.
     */
    private fun buildOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(TimeoutInterceptor())
            .addInterceptor(TrafficStatsInterceptor())
            .build()
    }

    // Lazily builds one shared OkHttpClient (double-checked locking)
    val okHttpClient: OkHttpClient
        get() = cachedClient ?: synchronized(this) {
            cachedClient ?: buildOkHttpClient().also { cachedClient = it }
        }
}
