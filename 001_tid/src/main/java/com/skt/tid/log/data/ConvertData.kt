/*
 * Batches error entries; the transient id list stays out of field-based serialization.
 */
package com.skt.tid.log.data

import androidx.annotation.Keep

@Keep
data class ConvertData(
    @Transient val id: List<Int>,
    val errorList : List<ErrorList>,
    var clientIp: String? = null,
    var sendTime: String? = null,
)
