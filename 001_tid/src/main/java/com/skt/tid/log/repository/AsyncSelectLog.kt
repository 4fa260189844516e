package com.skt.tid.log.repository

import com.skt.tid.log.data.ConvertData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.asyncSelectLog(logManager: ErrorLogManager): ConvertData? {
    // Awaited immediately, so this suspends until selectErrorLog returns and rethrows its failure.
    return async {
        logManager.selectErrorLog()
    }.await()
}
