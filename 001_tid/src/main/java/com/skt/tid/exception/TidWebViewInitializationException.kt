/*
 * Exception with no message or cause, for WebView setup failure.
 */
package com.skt.tid.exception

class TidWebViewInitializationException : Exception()
