/*
 * Turns a URL, a method name, a header map and an optional body string into an OkHttp Request for
 * GET, POST, PUT or DELETE. Any other method, null included, throws IllegalArgumentException.
 */
package com.skt.tid.network.client

import okhttp3.MediaType
import okhttp3.Request

object OkHttpRequestFactory {

    private val JSON_MEDIA_TYPE: MediaType =
        OkHttpCompat.parseMediaType("application/json; charset=utf-8")
    private val FORM_MEDIA_TYPE: MediaType =
        OkHttpCompat.parseMediaType("application/x-www-form-urlencoded")
    private const val CONTENT_TYPE = "Content-Type"

    fun build(url: String, method: String?, headers: Map<String, String?>?, body: String?): Request {
        // Headers with null values are dropped, and a null map gives no headers.
        val safeHeaders = headers?.mapNotNull { (k, v) -> v?.let { k to it } }?.toMap() ?: emptyMap()
        // Content-Type is matched without regard to case and taken out of the headers, so it is
        // applied only through the body's media type.
        val contentTypeHeader = safeHeaders.entries.firstOrNull { (k, _) ->
            k.equals(CONTENT_TYPE, ignoreCase = true)
        }?.value

        val filteredHeaders = safeHeaders
            .filterKeys { !it.equals(CONTENT_TYPE, ignoreCase = true) }

        val builder = Request.Builder()
        filteredHeaders.forEach { (k, v) -> builder.header(k, v) }

        // The match is case-sensitive, so "get" is rejected.
        when (method) {
            "GET" -> builder.url(url).get()

            "POST", "PUT" -> {
                if (!body.isNullOrEmpty()) {
                    // If no Content-Type was given, or it parses to null, JSON in UTF-8 is used.
                    val mediaType: MediaType =
                        contentTypeHeader?.let { OkHttpCompat.parseMediaTypeOrNull(it) }
                            ?: JSON_MEDIA_TYPE
                    val requestBody = OkHttpCompat.createRequestBody(mediaType, body.toByteArray(Charsets.UTF_8))
                    builder.url(url)
                    if (method == "POST") builder.post(requestBody) else builder.put(requestBody)
                } else {
                    // No body: move query params into form-encoded body
                    val parsedUrl = OkHttpCompat.parseHttpUrl(url)
                    val encodedQuery = OkHttpCompat.encodedQuery(parsedUrl)
                    builder.url(parsedUrl.newBuilder().query(null).build())
                    val formBody = when {
                        // OkHttp requires a body for POST and PUT, so an empty form body is sent
                        // when there is no query.
                        !encodedQuery.isNullOrEmpty() -> OkHttpCompat.createRequestBody(FORM_MEDIA_TYPE, encodedQuery)
                        else -> OkHttpCompat.createRequestBody(FORM_MEDIA_TYPE, "")
                    }
                    if (method == "POST") builder.post(formBody) else builder.put(formBody)
                }
            }

            "DELETE" -> builder.url(url).delete()

            else -> throw IllegalArgumentException("Unsupported HTTP method: $method")
        }

        return builder.build()
    }
}
