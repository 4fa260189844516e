/*
 * Carries client and SDK details; sdkMode defaults from TidAuthLib._isIviSdk, and clientType is
 * always "AND".
 */
package com.skt.tid.common.data

import androidx.annotation.Keep
import com.skt.tid.TidAuthLib

@Keep
internal data class SdkInfo(
    val clientId: String,
    val clientName: String,
    val isChnlLogin: Boolean,
    val isRealName: Boolean,
    val sdkMode: String = if (TidAuthLib._isIviSdk) "ivi" else "mobile",
) {
    val clientType = "AND"
}
