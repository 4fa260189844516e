package com.skt.tid.exception

/**
 * 응답에 필요한 값이 없다. 처리기는 ERROR_EMPTY_RESULT 로 알린다.
 */
class TidEmptyResultException : Exception()
