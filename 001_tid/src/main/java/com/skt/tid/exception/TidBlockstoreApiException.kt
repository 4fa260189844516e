/*
 * Has no message or cause, so only its type identifies the failure.
 */
package com.skt.tid.exception

class TidBlockstoreApiException : Exception()
