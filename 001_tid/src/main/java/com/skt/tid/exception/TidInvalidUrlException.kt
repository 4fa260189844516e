/*
 * Exception raised for an invalid login URL, built from a cause or message.
 */
package com.skt.tid.exception

class TidInvalidUrlException : Exception {
    constructor(e: Throwable) : super(e)
    constructor(message: String) : super(message)
}
