/*
 * Names the keys used to put and read values in Intent extras; INTENT_AUTH_FALLBACK's key string
 * is "INTENT_CALLBACK".
 */
package com.skt.tid.constants

object IntentConstants {
    const val INTENT_LOAD_URL = "INTENT_LOAD_URL"
    const val INTENT_AUTH_STARTED = "INTENT_AUTH_STARTED"
    const val INTENT_AUTH_FALLBACK = "INTENT_CALLBACK"
    const val INTENT_USE_IVI = "INTENT_USE_IVI"
    const val INTENT_TOKEN = "INTENT_TOKEN"
    const val INTENT_AUTH_PARAMS = "INTENT_AUTH_PARAMS"
}
