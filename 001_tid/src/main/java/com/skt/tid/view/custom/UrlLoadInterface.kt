package com.skt.tid.view.custom

/**
 * TidAuthWebView 가 가로챈 URL 과 로딩 오류를 화면에 알린다.
 */
interface UrlLoadInterface {
    fun onUnknownUrl(type: String?, url: String?)
    fun onTidResourceResult(type: String, result: String?)
    fun onTidLoginResult(type: String, result: String?)
    fun onCloseWindow()
    fun onNetworkError(errorType: String)
}
