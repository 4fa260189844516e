/*
 * Creates a new AuthService for the held TidAuthLib each time it is invoked.
 */
package com.skt.tid

import com.skt.tid.core.AuthService

internal class CoreDelegateFactory (
    private val authLib: TidAuthLib
) : () -> AuthService {
    override fun invoke(): AuthService = AuthService(authLib)
}
