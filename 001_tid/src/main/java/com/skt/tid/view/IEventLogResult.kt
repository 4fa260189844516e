package com.skt.tid.view

/**
 * 웹 페이지의 clickLog / eventLog 를 앱에 전달한다.
 */
interface IEventLogResult {
    fun onResponse(result: Map<String, Any>)
}
