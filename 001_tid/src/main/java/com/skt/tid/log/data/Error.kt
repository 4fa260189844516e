/*
 * Pairs an error code and subcode with a timestamp taken at construction.
 */
package com.skt.tid.log.data

import androidx.annotation.Keep
import com.skt.tid.utils.DateFormatProvider

@Keep
data class Error(
    val errorCode: String,
    val errorSubCode: String,
) {
    private val errorTime: String = DateFormatProvider.dateTime
}
