/*
 * An enum of nine constants, four of which share the TYPE_ERROR prefix. Reordering them changes
 * their ordinals.
 */
package com.skt.tid.view.vo

/**
 * WebProcessResult 가 해석한 결과의 종류.
 */
enum class ResultType {
    TYPE_URL,
    TYPE_SCHEME,
    TYPE_REOPEN_WEBVIEW,
    TYPE_REOPEN_INAPP,
    TYPE_RESOURCE,
    TYPE_ERROR,
    TYPE_ERROR_WEBVIEW_NOT_INSTALLED,
    TYPE_ERROR_CUSTOMTAB,
    TYPE_ERROR_URL,
}
