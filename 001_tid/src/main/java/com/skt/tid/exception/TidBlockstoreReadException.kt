/*
 * Keeps the caught exception as its cause, preserving the original stack trace.
 */
package com.skt.tid.exception

class TidBlockstoreReadException(e: Exception) : Exception(e)
