package com.skt.tid.view.custom

/**
 * 새 창(팝업)으로 열려는 URL 을 Custom Tab 으로 연다.
 */
fun interface CustomTabListener {
    fun openUrl(url: String)
}
