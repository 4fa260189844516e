/*
 * Function object that turns a map entry into key=value form, URL-encoding the value but leaving
 * the key unchanged.
 */
package com.skt.tid.network

import com.skt.tid.utils.extension.urlEncode

internal class QueryEntryEncoder : (Map.Entry<String, String>) -> String {
    private fun encodeEntry(entry: Map.Entry<String, String>): String {
        return entry.key + "=" + entry.value.urlEncode()
    }
    override fun invoke(entry: Map.Entry<String, String>): String {
        return encodeEntry(entry)
    }


}
