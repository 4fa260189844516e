/*
 * Defines the reply shape that Gson parses from error-log uploads.
 */
package com.skt.tid.log.network

import androidx.annotation.Keep

class LoggerTransferTask {

    @Keep
    internal data class ResponseData (
        val success: Boolean
    )
}
