/*
 * Creates a new TokenRefreshDelegate for the held TidAuthLib each time it is invoked.
 */
package com.skt.tid

import com.skt.tid.utils.TokenRefreshDelegate

internal class TokenRefreshDelegateFactory(private val authLib: TidAuthLib) :
    () -> TokenRefreshDelegate {
    override fun invoke(): TokenRefreshDelegate = TokenRefreshDelegate(authLib)
}
