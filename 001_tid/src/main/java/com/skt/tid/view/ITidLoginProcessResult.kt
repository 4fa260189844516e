/*
 * Web login process callback; onLoginResult does nothing by default, so only onResult must be
 * implemented.
 */
package com.skt.tid.view

import com.skt.tid.view.vo.WebProcessResult

interface ITidLoginProcessResult {
    fun onResult(result: WebProcessResult)

    fun onLoginResult(result: String) {

    }
}
