/*
 * Creates a fresh CallbackDelegate for the held TidAuthLib on each invocation.
 */
package com.skt.tid

import com.skt.tid.utils.CallbackDelegate

internal class CallbackDelegateFactory(private val authLib: TidAuthLib) : () -> CallbackDelegate {
    override fun invoke(): CallbackDelegate = CallbackDelegate(authLib)
}
