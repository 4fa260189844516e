/*
 * Gives Gson the full generic type of a nullable string-keyed map.
 */
package com.skt.tid.network

import com.google.gson.reflect.TypeToken

internal class ResourceMapTypeToken : TypeToken<Map<String?, Any?>?>()
