package com.skt.tid.exception

/**
 * 응답을 해석할 수 없다. 처리기는 ERROR_INVALID_RESULT 로 알린다.
 */
class TidInvalidResultException : Exception {
    constructor() : super()
    constructor(cause: Throwable) : super(cause)
}
