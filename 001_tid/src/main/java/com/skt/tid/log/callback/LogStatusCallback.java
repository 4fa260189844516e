/*
 * Callback with a single method that receives an integer result.
 */
package com.skt.tid.log.callback;

public interface LogStatusCallback {
    public void onResult(int result);
}
