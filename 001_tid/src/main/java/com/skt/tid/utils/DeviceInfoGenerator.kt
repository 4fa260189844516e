/*
 * Builds a DeviceInfo with the package name, a device ID and the app version, and caches the last
 * one built for getDeviceInfo to return. The device ID is created once and saved through
 * PreferenceUtil, so later calls reuse it. Call generate before getDeviceInfo, or the latter
 * creates and caches a new DeviceInfo whose fields this code never sets.
 */
package com.skt.tid.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Base64
import com.skt.tid.TidAuthLib
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

internal object DeviceInfoGenerator {
    private const val DEVICE_TYPE = "AOS"

    private const val TIMESTAMP_FORMAT = "yyMMddHHmm"

    private var cachedDeviceInfo: DeviceInfo? = null

    /**
     * Every call replaces the cache, so getDeviceInfo then returns this newest instance.
     */
    private fun createDeviceInfo() = DeviceInfo().also { cachedDeviceInfo = it }

    private fun shortUUID(): String {
        val uuid = UUID.randomUUID()
        val bb = ByteBuffer.allocate(16)
        bb.putLong(uuid.mostSignificantBits)
        bb.putLong(uuid.leastSignificantBits)
        // The 16 bytes encode to 22 URL-safe characters with no padding or line breaks.
        return Base64.encodeToString(bb.array(), Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    }

    @Synchronized
    fun generate(context: Context): DeviceInfo {
        createDeviceInfo().apply {
            this.packageName = context.packageName

            var deviceIdPref = PreferenceUtil.getInstance().getDeviceId()
            SdkMonitor.d("SAVE deviceID : $deviceIdPref")
            // Only when nothing is stored is a new ID made: "AOS", a ten-digit yyMMddHHmm stamp, a
            // dash, then the Android ID or, if that is absent, a short random UUID.
            if (deviceIdPref.isNullOrEmpty()) {
                val timestamp: String = SimpleDateFormat(TIMESTAMP_FORMAT, Locale.KOREAN).format(Date())
                val oldAdId: String = getAndroidId(context) ?: shortUUID()
                deviceIdPref = "${DEVICE_TYPE}${timestamp}-${oldAdId}"
                SdkMonitor.d("GET deviceID : $deviceIdPref")

                PreferenceUtil.getInstance().setDeviceId(deviceIdPref)
            }

            this.deviceID = deviceIdPref

            setAppVersion(TidAuthLib.getInstance(context).appVersion ?: "Unknown")
        }

        return getDeviceInfo()
    }

    fun getDeviceInfo() = cachedDeviceInfo ?: createDeviceInfo()

    @SuppressLint("HardwareIds")
    internal fun getAndroidId(context: Context): String? {
        return runCatching {
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            )
        }
            .getOrNull()
            ?.takeIf { id -> id.isNotBlank() }
    }
}
