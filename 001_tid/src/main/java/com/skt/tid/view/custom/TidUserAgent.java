/*
 * Builds a user-agent suffix. In IVI mode it is a fixed in-vehicle and oidc-qr marker; otherwise
 * it carries the SDK app version and the device id from the library instance.
 */
package com.skt.tid.view.custom;

import android.content.Context;

import com.skt.tid.TidAuthLib;

public final class TidUserAgent {

    public static String getUserAgentSuffix(Context context) {
        if(TidAuthLib.Companion.get_isIviSdk()) {
            // UserAgentSuffix
            return ";" + "In-Vehicle automotive" + ";" + "oidc-qr";
        }

        // UserAgentSuffix
        return " tid-sdk/" + TidAuthLib.Companion.getInstance(context).getAppVersion$tid_login_sdk_release()
                + " tid-device-id/" + TidAuthLib.Companion.getInstance(context).getDeviceId$tid_login_sdk_release();
    }

}
