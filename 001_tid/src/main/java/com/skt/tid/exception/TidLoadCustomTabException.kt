/*
 * Exception that wraps a failure to load a custom tab.
 */
package com.skt.tid.exception

class TidLoadCustomTabException(e: Throwable) : Exception(e)
