package com.skt.tid.view.custom

/**
 * 추적 중인 URL 이 HTTP 4xx/5xx 로 응답했을 때 호출된다.
 */
fun interface ServerErrorListener {
    fun onServerError(errorCode: Int)
}
