/*
 * Accepts any Throwable, errors included, and keeps it as the cause.
 */
package com.skt.tid.exception

class TidDecryptException(e: Throwable) : Exception(e)
