/*
 * Checks whether a WebView is available and launches either an external view intent or the SDK's
 * own web view screen. The check functions return numeric codes that add up, while the launch
 * functions turn failures into an ErrorResponse or false.
 */
package com.skt.tid.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.view.Display
import android.webkit.WebView
import com.skt.tid.TidAuthLib
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.view.webview.TidAuthPortraitWebViewActivity
import com.skt.tid.view.webview.TidAuthWebViewActivity

private const val SYSTEM_WEBVIEW_PACKAGE_NAME = "com.google.android.webview"

/**
 * The first probe gives 0 when the WebView package is enabled and a system app, 10 when it is not,
 * 20 without application info, and 30 when the lookup throws. A non-zero code falls back to
 * checkWebViewAvailability. If that returns 0 the result is 0; otherwise its 1 or 2 is added, so a
 * missing package with a throwing probe gives 32.
 */
fun checkSystemWebViewEnabled(context: Context): Int {
    var errorCode: Int = runCatching {
        context.packageManager.getPackageInfo(SYSTEM_WEBVIEW_PACKAGE_NAME, 0).applicationInfo?.let {
            if (it.enabled && it.flags and ApplicationInfo.FLAG_SYSTEM != 0) {
                0
            } else {
                10
            }
        } ?: 20
    }.getOrElse {
        30
    }
    if (errorCode == 0) {
        return 0
    } else {
        val webErrorCode = checkWebViewAvailability(context)
        if (webErrorCode == 0) {
            return 0
        } else {
            errorCode += webErrorCode
        }
    }
    return errorCode
}

@SuppressLint("WebViewApiAvailability")
fun checkWebViewAvailability(context: Context): Int {
    return runCatching {
        !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (WebView.getCurrentWebViewPackage() == null) ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && WebView(context).also { it.destroy() } == null)
    }.getOrElse {
        return 2
    }.let {
        return if (it) 0 else 1
    }
}

/**
 * Returns null once the view intent starts, and otherwise logs and returns the NOT_FOUND_SCHEME
 * error. A null scheme leaves the intent without data.
 */
fun startScheme(activity: Activity, scheme: String?, shouldUseDisplayId: Boolean = true): ErrorResponse? {
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW, scheme?.let { Uri.parse(it) })
        if (!shouldUseDisplayId) {
            activity.startActivity(intent)
            return null
        }
        // The activity runs in a new task on the caller's display, which is read from R onward and
        // applied from O onward.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        var displayId: Int = Display.DEFAULT_DISPLAY
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            displayId = activity.display?.displayId ?: Display.DEFAULT_DISPLAY
        }
        val option = ActivityOptions.makeBasic().also {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                it.launchDisplayId = displayId
            }
        }
        activity.startActivity(intent, option.toBundle())
        return null
    }.getOrElse {
        SdkMonitor.e("Start Scheme Exception${it.message}")
    }
    return ErrorResponse.Code.NOT_FOUND_SCHEME.errorResponse
}

/**
 * The screen is chosen by TidAuthLib._isIviSdk and gets the URL and any login parameters as
 * extras. Only ActivityNotFoundException gives false; any other failure is rethrown.
 */
fun requestWebLoad(activity: Activity, url: String?, loginRequestData: LoginRequestData? = null): Boolean {
    return kotlin.runCatching {
        val actIntent = Intent(activity,
            if(TidAuthLib._isIviSdk) TidAuthWebViewActivity::class.java
            else TidAuthPortraitWebViewActivity::class.java
        ).apply {
            putExtra("INTENT_LOAD_URL", url)
            loginRequestData?.params?.let {
                putExtra("INTENT_AUTH_PARAMS", it)
            }

        }
        activity.startActivity(actIntent)
        true
    }.getOrElse {
        if (it is ActivityNotFoundException) {
            SdkMonitor.e("ActivityNotFoundException !!! ${it.message}")
            return false
        }
        throw it
    }
}
