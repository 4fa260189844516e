/*
 * Holds one error-log payload and its request so that a later run() hands both to ErrorLogSender.
 */
package com.skt.tid.log.network

import com.skt.tid.log.LogRequest

class ErrorLogSendTask (
    val sender: ErrorLogSender,
    private val payload: String,
    private val session: LogRequest
){

    fun run(){
        sender.sendErrorLog(payload, session)
    }
}
