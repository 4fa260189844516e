package com.skt.tid.ivi.utils

/**
 * 제공자 앱 유형 필터. ALL 이 아니면 이름이 서버의 application_type 과 같아야 한다.
 */
enum class ApplicationTypeFilter {
    ALL,
    SCHEME,
    REDIRECT,
}
