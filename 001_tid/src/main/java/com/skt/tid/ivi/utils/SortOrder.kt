package com.skt.tid.ivi.utils

/**
 * 제공자 앱 목록의 로그인 시간 정렬 순서.
 */
enum class SortOrder {
    NEWEST_TIME,
    LAST_TIME,
}
