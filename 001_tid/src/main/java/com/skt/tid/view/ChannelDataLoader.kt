/*
 * Requests channel information for the activity's consumer client id and passes the reply to
 * ChannelInfoHandler, which updates the confirm screen.
 */
package com.skt.tid.view

import com.skt.tid.TidAuthLib

/**
 * 채널 정보 조회
 */
class ChannelDataLoader(private val activity: TidLoginConfirmActivity) {

    fun load() {
        TidAuthLib.getInstance(activity).requestGet(
            path = "/oidc/v20/token/clients",
            queries = mapOf("consumer_client_id" to activity.consumerClientId),
            callback = ChannelInfoHandler(activity) // 에러 혹은 결과에 따른 화면(sub view) 처리
        )
    }
}
