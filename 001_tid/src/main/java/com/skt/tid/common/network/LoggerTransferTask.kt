/*
 * Declares only a private response type holding a success flag.
 */
package com.skt.tid.common.network

import androidx.annotation.Keep

internal class LoggerTransferTask {

    @Keep
    private data class ResponseData(
        val success: Boolean
    )
}
