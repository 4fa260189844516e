/*
 * Posts the user's answer to a pending polling login. A confirm sends only the transaction id,
 * while a cancel also sends the client id, and both are turned into JSON with Gson. The reply goes
 * straight to the supplied callback.
 */
package com.skt.tid.view

import com.google.gson.Gson
import com.skt.tid.TidAuthLib
import com.skt.tid.view.vo.PollingCancel
import com.skt.tid.view.vo.PollingConfirm

class PollingSubmitJob(
    private val confirm: Boolean,
    private val activity: TidLoginConfirmActivity,
    private val callback: ResourceResult) {

    fun execute() {
        val url = if(confirm) "/oidc/v20/polling/confirm" else "/oidc/v20/polling/cancel"
        val gson = Gson()
        val body = if(confirm)
            gson.toJson(PollingConfirm(activity.transactionId))
        else
            gson.toJson(PollingCancel(activity.transactionId, activity.clientId))

        TidAuthLib.getInstance(activity).apply {
            requestPost(
                url,
                body = body,
                callback = callback
            )
        }
    }
}
