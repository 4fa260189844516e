/*
 * Describes the reporting device; model, locale, time zone and platform are read once, when the
 * object is built.
 */
package com.skt.tid.log.data

import android.os.Build
import androidx.annotation.Keep
import com.skt.tid.TidAuthLib
import java.util.Locale
import java.util.TimeZone

@Keep
data class DeviceInfo(
    val deviceId: String,
    val networkType: String,
) {
    val deviceModel: String = Build.MODEL ?: "unknown"
    /**
     * Joins language and country, e.g. "en-US"; an empty country gives "en-".
     */
    val currentLocale: String = "${Locale.getDefault().language}-${Locale.getDefault().country}"
    val currentTimeZone: String = TimeZone.getDefault().id
    val platform: String = if (TidAuthLib._isIviSdk) "Android_IVI" else "Android"
}
