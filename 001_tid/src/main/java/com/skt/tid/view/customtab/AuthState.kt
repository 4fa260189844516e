package com.skt.tid.view.customtab

import java.io.Serializable

/**
 * Where the Custom Tab login stands; kept in the saved instance state.
 */
internal enum class AuthState : Serializable {
    NOT_STARTED,
    STARTED,
    FINISHED,
}
