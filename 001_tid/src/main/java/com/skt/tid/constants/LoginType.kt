/*
 * Maps a login type string to an enum constant.
 */
package com.skt.tid.constants

internal enum class LoginType(val type: String) {
    ID_PWD_LOGIN("id"), APP_TO_APP_LOGIN("a2a"), LOGOUT("logout"), APP_TO_WEB("a2w"), FIND_ID("findId"), TID_BIZ("tidBiz"), UNKNOWN("unknown");

    companion object {
        /**
         * Null or unmatched input yields LOGOUT, not UNKNOWN; for example "xyz" gives LOGOUT.
         */
        fun getType(type: String?): LoginType {
            return entries.firstOrNull { it.type == type } ?: LOGOUT
        }
    }

    /**
     * UNKNOWN also counts as a login here.
     */
    fun isLogin(): Boolean {
        return this != LOGOUT
    }
}
