package com.skt.tid.log.data

import androidx.annotation.Keep
import com.skt.tid.TidAuthLib
import com.skt.tid.log.TidAppEvents

/**
 * 클라이언트 정보, 로그인 방식, SDK 환경과 mode
 */
@Keep
data class SdkInfo(
    val clientId: String,
    val clientName: String,
    val isChnlLogin: Boolean,
    val isRealName: Boolean,
    val environment: String = TidAppEvents.sdkEnv,
    val sdkMode: String = if (TidAuthLib._isIviSdk) "ivi" else "mobile"   // ivi SDK 이면 ivi, 아니면 mobile
) {
    /**
     * Declared in the body, so it is always "AND" and ignored by equals, copy and toString.
     */
    val clientType: String = "AND"
}
