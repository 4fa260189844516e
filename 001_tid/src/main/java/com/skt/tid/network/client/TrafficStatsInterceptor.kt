package com.skt.tid.network.client

import android.net.TrafficStats
import okhttp3.Interceptor
import okhttp3.Response

class TrafficStatsInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Tags this thread's sockets so their traffic is attributed in network stats
        TrafficStats.setThreadStatsTag(2426659)
        // Cleared in finally so a pooled thread keeps no tag after an exception.
        try {
            return chain.proceed(chain.request())
        } finally {
            TrafficStats.clearThreadStatsTag()
        }
    }
}
