/*
 * Requests the client record for the activity's clientId and lets ChannelDataCallback fill the
 * activity's screen.
 */
package com.skt.tid.view

import com.skt.tid.TidAuthLib

class ChannelDataRequestJob(private val activity: TidLoginConfirmActivity) {
    fun execute() {
        TidAuthLib.getInstance(activity).apply {
            requestGet(
                "/oidc/v20/token/clients",
                mapOf("consumer_client_id" to activity.clientId),
                ChannelDataCallback(activity)
            )
        }
    }
}
