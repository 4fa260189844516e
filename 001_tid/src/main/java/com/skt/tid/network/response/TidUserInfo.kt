/*
 * Wraps a user-info map from string keys to values.
 */
package com.skt.tid.network.response

data class TidUserInfo(
    val userInfo: Map<String, Any>
)
