/*
 * Captures the generic HashMap<String, Any> type so Gson can deserialize claim maps.
 */
package com.skt.tid.network

import com.google.gson.reflect.TypeToken

internal class ClaimsMapType : TypeToken<HashMap<String, Any>>()
