/*
 * Creates a new ResourceLauncher for the held TidAuthLib on each invocation.
 */
package com.skt.tid

import com.skt.tid.network.ResourceLauncher

internal class HttpRequestFactory(private val authLib: TidAuthLib) : () -> ResourceLauncher {
    override fun invoke(): ResourceLauncher = ResourceLauncher(authLib)
}
