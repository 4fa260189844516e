/*
 * Collects device and app facts for the auth SDK and serializes them to JSON for the server side.
 * Most values are read once from Build and TidAuthLib when an instance is created. Callers fill in
 * deviceID, packageName, appKeyHash and appVersion before calling toJson. platform and sdkMode are
 * recomputed on every read from the global TidAuthLib context and IVI flag. toJson runs manifest
 * and permission probes against the stored context, each probe falling back to a default on error,
 * and adds their results only in IVI mode.
 */
package com.skt.tid.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.skt.tid.TidAuthLib
import org.json.JSONObject

/**
 * Nothing is cached: every read of platform queries the PackageManager again.
 */
internal class DeviceInfo {

    companion object {
        /** OS types and form factor names. */
        const val OS_TYPE = "Android"
        const val OS_TYPE_IVI = "IVI"
        private const val FORM_FACTOR_TABLET = "Tablet"
        private const val FORM_FACTOR_FOLDABLE = "Foldable"
        private const val FORM_FACTOR_TV = "TV"
        private const val FORM_FACTOR_AUTO = "Auto"
        private const val FORM_FACTOR_CHROME_OS = "ChromeOS"
        private const val FORM_FACTOR_ETC = "Etc"

        /** Field keys for IVI device info (internal, behind isIviSdk guard). */
        private const val IS_CONTENT_PROVIDER_REGISTERED = "is_content_provider_registered"
        private const val IS_VALIDATION_SCHEME_REGISTERED = "is_validation_scheme_registered"
        private const val IS_RETURN_SCHEME_REGISTERED = "is_return_scheme_registered"
        private const val IS_QUERY_ALL_PACKAGES_PERMISSION_GRANTED =
            "is_query_all_packages_permission_registered"
        private const val TARGET_SDK_VERSION = "target_sdk_version"
        private const val PERMISSION_QUERY_ALL_PACKAGES = "android.permission.QUERY_ALL_PACKAGES"

        /** Feature strings. */
        private const val FEATURE_LEANBACK = "android.software.leanback"
        private const val FEATURE_AUTOMOTIVE = "android.hardware.type.automotive"
        private const val FEATURE_CHROME_OS = "org.chromium.arc.device_management"
        private const val FEATURE_HINGE_ANGLE = "android.hardware.sensor.hinge_angle"

        /** Minimum screen width in dp to classify as tablet. */
        private const val TABLET_SMALLEST_WIDTH_DP = 600
    }

    /** The device ID. */
    var deviceID: String? = null

    /** Device manufacturer name (Build.MANUFACTURER). */
    val manufacturer: String? = Build.MANUFACTURER

    /** Device model name. */
    val model: String? = TidAuthLib.modelName

    /** OS type name. */
    val os: String? = OS_TYPE

    /** OS version string. */
    val version: String? = TidAuthLib.osVersion

    /** The SDK version string. */
    val sdkVersion: String? = "2.9.2"

    /** Package name of the embedding application. */
    var packageName: String? = null
        get() = if (field.isNullOrEmpty()) "" else field

    /** App KeyHash. */
    var appKeyHash: String? = null

    /** App version name (versionName). */
    private var appVersion: String? = null

    /**
     * appVersion has no public setter, so this is the only way to set it. It appears in toJson
     * output but not in toString.
     */
    fun setAppVersion(appVersion: String) {
        this.appVersion = appVersion
    }

    /**
     * Leaves out packageName, appKeyHash, appVersion and platform; sdkMode is evaluated when this
     * is called.
     */
    override fun toString(): String {
        return "DeviceInfo{" +
                "deviceID='" + deviceID + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", model='" + model + '\'' +
                ", os='" + os + '\'' +
                ", version='" + version + '\'' +
                ", sdk_version='" + sdkVersion + '\'' +
                ", sdk_mode='" + sdkMode + '\'' +
                '}'
    }

    /**
     * Checks whether the embedding application's ContentProvider is registered.
     */
    private fun isContentProviderRegistered(context: Context, pkgName: String?): Boolean {
        // The authority checked is the package name plus ".oidc", for example
        // com.example.app.oidc; any exception from the lookup yields false.
        return runCatching {
            context.packageManager
                .resolveContentProvider("$pkgName.oidc", PackageManager.GET_META_DATA) != null
        }.getOrDefault(false)
    }

    /**
     * Checks whether a custom URL scheme is registered in the AndroidManifest.
     */
    private fun isSchemeRegistered(context: Context, scheme: String?): Boolean {
        return runCatching {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = scheme?.let { Uri.parse(it) }
            }
            // With MATCH_DEFAULT_ONLY, only activities whose filter includes CATEGORY_DEFAULT
            // match, and a match in any installed app counts, not only in the embedding one.
            context.packageManager.resolveActivity(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            ) != null
        }.getOrDefault(false)
    }

    /**
     * Checks whether the QUERY_ALL_PACKAGES permission has been granted.
     */
    private fun isQueryAllPackagesPermissionGranted(context: Context): Boolean {
        return runCatching {
            // Checks the grant held by the calling process or this app; any exception maps to
            // false.
            context.checkCallingOrSelfPermission(
                PERMISSION_QUERY_ALL_PACKAGES
            ) == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
    }

    /**
     * Retrieves the target SDK version of the embedding application.
     */
    private fun getTargetSdkVersion(context: Context): Int {
        return runCatching {
            // -1 marks a failed lookup, including a null applicationInfo, because the !! throws
            // inside runCatching.
            context.packageManager.getPackageInfo(context.packageName, 0)
                .applicationInfo!!.targetSdkVersion
        }.getOrDefault(-1)
    }

    /**
     * Detects the device form factor based on package features and screen metrics.
     *
     * Detection order (first match wins):
     * 1. `android.software.leanback` → TV
     * 2. `android.hardware.type.automotive` → Auto
     * 3. `org.chromium.arc.device_management` → ChromeOS
     * 4. `android.hardware.sensor.hinge_angle` → Foldable
     * 5. Screen smallest width >= 600dp → Tablet
     * 6. Error occurred (Throwable) → Etc
     * 7. None of the above → empty string (phone, android standard)
     *
     * Catches [Exception] and [Error] to provide a safe fallback.
     *
     * @param context the application context
     * @return the form factor string, or empty string for standard phone
     */
    private fun resolveDeviceFormFactor(context: Context): String {
        return try {
            val pm = context.packageManager
            when {
                pm.hasSystemFeature(FEATURE_LEANBACK) -> FORM_FACTOR_TV
                pm.hasSystemFeature(FEATURE_AUTOMOTIVE) -> FORM_FACTOR_AUTO
                pm.hasSystemFeature(FEATURE_CHROME_OS) -> FORM_FACTOR_CHROME_OS
                pm.hasSystemFeature(FEATURE_HINGE_ANGLE) -> FORM_FACTOR_FOLDABLE
                // Reached only when none of the four features is present, so a TV or foldable with
                // a wide screen is never reported as Tablet. For example, smallestScreenWidthDp
                // 600 gives Tablet, while 599 gives an empty string.
                context.resources.configuration.smallestScreenWidthDp >=
                    TABLET_SMALLEST_WIDTH_DP -> FORM_FACTOR_TABLET
                else -> ""
            }
        } catch (_: Throwable) {
            // Catching Throwable means that even an Error raised while querying features becomes
            // Etc instead of propagating.
            FORM_FACTOR_ETC
        }
    }

    /**
     * Returns the platform string by appending form factor to the OS name.
     *
     * Falls back to the OS name if context is unavailable, or to "AndroidEtc" on exception.
     *
     * @return the platform string (e.g., "Android", "AndroidTablet", "AndroidAuto")
     */
    val platform: String
        get() {
            // Without a stored context nothing can be probed, so plain "Android" is returned, the
            // same value as a standard phone.
            val context = TidAuthLib._mContext ?: return OS_TYPE
            return try {
                val formFactor = resolveDeviceFormFactor(context)
                // The form factor is appended directly: Tablet gives "AndroidTablet", and an empty
                // form factor leaves just "Android".
                if (formFactor.isEmpty()) OS_TYPE else OS_TYPE + formFactor
            } catch (_: Throwable) {
                "AndroidEtc"
            }
        }

    /** Returns the SDK mode ("ivi" or "mobile"). */
    val sdkMode: String
        get() = if (TidAuthLib._isIviSdk) "ivi" else "mobile"

    /**
     * Exports this [DeviceInfo] instance to a JSON string.
     *
     * IVI-specific fields (contentProvider registration, package scheme registration,
     * permissions, targetSdk version) are included only when isIviSdk is true.
     *
     * @return the JSON string representation of this instance, or null on error
     */
    fun toJson(): String? {
        // The name is in backticks because object is a Kotlin keyword.
        val json = JSONObject()

        // collect app information data first; on error the default values are kept
        var isContentProviderRegistered = false
        var isValidationSchemeRegistered = false
        var isReturnSchemeRegistered = false
        var isQueryAllPackagesPermissionGranted = false
        var targetSdkVersion = -1
        // The probes run before any JSON is built, so a failure here only leaves the defaults in
        // place instead of aborting the export. Each probe also catches its own errors.
        try {
            val context = TidAuthLib._mContext
            // With no context, all five values keep their defaults: false for the flags and -1 for
            // the target SDK.
            if (context != null) {
                // packageName is read through its getter, which returns an empty string in place
                // of null.
                isContentProviderRegistered = isContentProviderRegistered(context, packageName)
                isValidationSchemeRegistered =
                    isSchemeRegistered(context, "$packageName.oidc://apptoapp")
                isReturnSchemeRegistered =
                    isSchemeRegistered(context, "$packageName.oidc://appreturn")
                isQueryAllPackagesPermissionGranted = isQueryAllPackagesPermissionGranted(context)
                targetSdkVersion = getTargetSdkVersion(context)
            }
        } catch (t: Throwable) {
            SdkMonitor.d("Failed to create app information data. (${t.message})")
            // ignore error and continue with default values
        }

        try {
            json.put("os", os)
            // Read here, so every toJson call probes system features again.
            json.put("platform", platform)
            // Android's JSONObject.put removes the key when the value is null, so a null deviceID,
            // manufacturer, model, version or appVersion is left out of the output instead of
            // written as null.
            json.put("device_id", deviceID)
            json.put("manufacturer", manufacturer)
            json.put("model", model)
            json.put("version", this.version)
            json.put("sdk_version", sdkVersion)
            json.put("sdk_mode", sdkMode)
            // app_key_hash is written only when it is non-blank; for example, a value of "  " is
            // omitted.
            appKeyHash?.takeIf { it.isNotBlank() }
                ?.let { json.put("app_key_hash", it) }
            // Because the getter replaces null with an empty string, package_name is always
            // present.
            json.put("package_name", packageName)

            // Add internal device info fields only for IVI SDK
            if (TidAuthLib._isIviSdk) {
                json.put(IS_CONTENT_PROVIDER_REGISTERED, isContentProviderRegistered)
                json.put(IS_VALIDATION_SCHEME_REGISTERED, isValidationSchemeRegistered)
                json.put(IS_RETURN_SCHEME_REGISTERED, isReturnSchemeRegistered)
                json.put(
                    IS_QUERY_ALL_PACKAGES_PERMISSION_GRANTED,
                    isQueryAllPackagesPermissionGranted
                )
                json.put(TARGET_SDK_VERSION, targetSdkVersion)
            }

            json.put("app_version", appVersion)
        } catch (e: Throwable) {
            // Any failure while building discards the partial object, so callers get null rather
            // than incomplete JSON.
            return null
        }
        return json.toString()
    }
}
