/*
 * Creates a new LoginFlowHelper for the held TidAuthLib on each invocation.
 */
package com.skt.tid

import com.skt.tid.ivi.LoginFlowHelper

internal class IviExtensionFactory(
    private val authLib: TidAuthLib
) : () -> LoginFlowHelper {
    override fun invoke(): LoginFlowHelper = LoginFlowHelper(authLib)
}
