package com.skt.tid.log.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.asyncSelectLog(logManager: ErrorLogManager): ArrayList<ErrorLogEntity> {
    // Awaited immediately, so this suspends until selectLog returns and rethrows its failure.
    return async {
        logManager.selectLog()
    }.await()
}
