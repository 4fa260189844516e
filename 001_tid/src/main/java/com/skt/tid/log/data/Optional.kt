package com.skt.tid.log.data

import androidx.annotation.Keep

/**
 * 로그에 선택적으로 담기는 부가 정보
 * (로그인 ID, 요청 URI/데이터, 토큰 정보, 에러 내용, 브라우저 패키지명, 인앱브라우저 버전, Fido Device ID)
 */
@Keep
data class Optional(
    var loginId: String? = null,
    var requestURI: String? = null,
    var requestData: String? = null,
    var accessTokenInfo: String? = null,
    var errorContent: String? = null,
    var browserPkgName: String? = null,
    var inAppBrowserVer: String? = null,
    var fidoDeviceId: String? = null
)
