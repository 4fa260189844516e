/*
 * Sends the user's choice for a polling transaction. Confirm posts the transaction id to the
 * confirm endpoint. Cancel posts the transaction id and the consumer client id to the cancel
 * endpoint. The result goes to the caller's callback.
 */
package com.skt.tid.view

import com.google.gson.Gson
import com.skt.tid.TidAuthLib
import com.skt.tid.view.vo.PollingCancel
import com.skt.tid.view.vo.PollingConfirm

class ConfirmPollingRequest(private val confirm: Boolean
                            , private val activity: TidLoginConfirmActivity
                            , private val resultCallback: ResourceResult
){
    fun send(){
        val confirmUrl = if (confirm) "/oidc/v20/polling/confirm" else "/oidc/v20/polling/cancel"
        // The request object is serialised to JSON with Gson.
        val body = Gson().toJson(
            if(confirm) PollingConfirm(transactionId = activity.transactionId)
            else PollingCancel(transactionId = activity.transactionId, clientId = activity.consumerClientId)
        )

        TidAuthLib.getInstance(activity)
            .requestPost(
                path = confirmUrl,
                jsonBody = body,
                callback = resultCallback
            )
    }

}
