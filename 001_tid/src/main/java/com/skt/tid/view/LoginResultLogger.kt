/*
 * Passes each login result or failure unchanged to SdkMonitor.d.
 */
package com.skt.tid.view

import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.SdkMonitor

class LoginResultLogger : ILoginResult {
    override fun onResponse(result: String) {
        SdkMonitor.d(result)
    }

    override fun onFailure(error: ErrorResponse) {
        SdkMonitor.d(error)
    }
}
