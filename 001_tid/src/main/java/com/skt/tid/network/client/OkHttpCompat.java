/*
 * Gathers static one-line wrappers around OkHttp 3 calls. They parse media types and URLs, build
 * request and response bodies, and read fields of requests, responses, headers and the client. The
 * private constructor keeps the class from being instantiated.
 */
package com.skt.tid.network.client;

import java.util.List;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttpCompat {

    private OkHttpCompat() {}


    /**
     * Strict variant: a malformed value such as "text", which has no slash, makes MediaType.parse
     * return null, and that null is turned into an IllegalArgumentException naming the value.
     */
    public static MediaType parseMediaType(String value) {
        MediaType mt = MediaType.parse(value);
        if (mt != null) {
            return mt;
        }
        throw new IllegalArgumentException("Invalid media type: " + value);
    }

    /**
     * Lenient variant for callers that handle a null result instead of an exception.
     */
    public static MediaType parseMediaTypeOrNull(String value) {
        return MediaType.parse(value);
    }

    public static HttpUrl parseHttpUrl(String url) {
        HttpUrl hu = HttpUrl.parse(url);
        if (hu != null) {
            return hu;
        }
        throw new IllegalArgumentException("Invalid URL: " + url);
    }

    public static RequestBody createRequestBody(MediaType mediaType, byte[] content) {
        return RequestBody.create(mediaType, content);
    }

    public static RequestBody createRequestBody(MediaType mediaType, String content) {
        return RequestBody.create(mediaType, content);
    }

    public static ResponseBody createResponseBody(MediaType mediaType, String content) {
        return ResponseBody.create(mediaType, content);
    }


    public static int responseCode(Response response) {
        return response.code();
    }

    /**
     * OkHttp declares the response body nullable, so callers must check the result.
     */
    public static ResponseBody responseBody(Response response) {
        return response.body();
    }

    public static Headers responseHeaders(Response response) {
        return response.headers();
    }

    public static String responseMessage(Response response) {
        return response.message();
    }

    public static String encodedQuery(HttpUrl httpUrl) {
        return httpUrl.encodedQuery();
    }

    public static String requestMethod(Request request) {
        return request.method();
    }

    public static HttpUrl requestUrl(Request request) {
        return request.url();
    }

    /**
     * Returns null for a request without a body, such as a plain GET.
     */
    public static RequestBody requestBody(Request request) {
        return request.body();
    }

    public static MediaType requestBodyContentType(RequestBody requestBody) {
        return requestBody.contentType();
    }

    public static boolean followRedirects(OkHttpClient client) {
        return client.followRedirects();
    }

    public static boolean followSslRedirects(OkHttpClient client) {
        return client.followSslRedirects();
    }

    public static Set<String> headerNames(Headers headers) {
        return headers.names();
    }

    public static List<String> headerValues(Headers headers, String name) {
        return headers.values(name);
    }
}
