/*
 * Bundles app events, converted data and a status callback into one object with final fields, so
 * all three can be passed as a single value.
 */
package com.skt.tid.log;

import com.skt.tid.log.callback.LogStatusCallback;
import com.skt.tid.log.data.ConvertData;

public final class LogRequest {
    public final TidAppEvents appEvents;
    public final ConvertData convertData;
    public final LogStatusCallback resultCallback;

    public LogRequest(TidAppEvents tidAppEvents, ConvertData convertData, LogStatusCallback logStatusCallback) {
        this.appEvents = tidAppEvents;
        this.convertData = convertData;
        this.resultCallback = logStatusCallback;
    }
}
