package com.skt.tid.ivi.utils

/**
 * 제공자 앱 설치 여부 필터.
 */
enum class AppInstallState {
    ALL,
    INSTALLED,
    NOT_INSTALLED,
}
