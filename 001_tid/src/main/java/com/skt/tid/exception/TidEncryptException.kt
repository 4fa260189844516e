/*
 * Wraps any Throwable as its cause, so even an Error surfaces as an Exception.
 */
package com.skt.tid.exception

class TidEncryptException(e: Throwable) : Exception(e)
