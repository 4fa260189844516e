/*
 * Passes the given exception on as its cause, so that stack trace survives.
 */
package com.skt.tid.exception

class TidBlockstoreWriteException(e: Exception) : Exception(e)
