package com.skt.tid.view.customtab

/**
 * Custom Tab 으로 로그인 URL 을 열 수 없을 때의 대체 처리. Intent extra 로 전달된다.
 */
internal interface CustomTabErrorCallback : CustomTabExtras {
    fun onInvalidLoginUrl(context: TidCustomTabActivity, throwable: Exception)
}
