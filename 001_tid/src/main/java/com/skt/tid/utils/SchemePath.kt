/*
 * Holds the path segments for login URI schemes in one shared instance; only the result and
 * app-view paths can be changed.
 */
package com.skt.tid.utils

class SchemePath private constructor() {
    companion object {
        private var schemePath: SchemePath? = null
        fun getInstance(): SchemePath {
            if (schemePath == null) {
                schemePath = SchemePath()
            }
            return schemePath!!
        }
    }

    var loginResultPath = "appreturn"
    var loginAppViewPath = "login"
    val loginCallbackPath = "callback"
    val loginNativeViewPath = "tidauth"
    val loginNativeViewPathOld = "android"
}
