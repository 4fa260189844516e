/*
 * Builds the parameters and HTTP headers for an authorization request. Fluent setters fill a
 * mutable parameter map and a header map, and each one returns the builder so calls can be
 * chained. The init block seeds device info, state, nonce, an optional max_age and the response
 * type before any setter runs, so later setters overwrite those keys. Several setters also set
 * display as a side effect, so whichever call touches display last decides its value. queryParams
 * then joins the map into a query string.
 */
package com.skt.tid.network.builder

import com.skt.tid.TidAuthLib
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.utils.DeviceInfo
import com.skt.tid.utils.DeviceInfoGenerator
import com.skt.tid.utils.extension.isNotNullOrEmpty
import com.skt.tid.utils.extension.urlEncode
import com.skt.tid.view.vo.AuthenticatorInfo
import java.security.SecureRandom

internal class AuthorizeRequestBuilder constructor(
    state: String,
    nonce: String,
    appKeyHash: String? = null
) {

    /**
     * mutableMapOf keeps insertion order, so overwriting a key keeps its first position in
     * queryParams. For example, with the clientId constructor the order is device_info, state,
     * nonce, optional max_age, response_type, then client_id.
     */
    var hashMap: MutableMap<String, String> = mutableMapOf()
    /**
     * setAccessToken, setCookie and setTidToken add entries here beside the two JSON defaults.
     */
    var header = hashMapOf("Accept" to "application/json; charset=utf-8",
        "Content-Type" to "application/json; charset=utf-8")

    var deviceInfo: DeviceInfo? = null

    init {
        deviceInfo = DeviceInfoGenerator.getDeviceInfo()
        setDeviceInfo(deviceInfo, appKeyHash)
        hashMap["state"] = state
        hashMap["nonce"] = nonce
        if (TidAuthLib._isIviSdk) {
            // This fixed value applies only when the SDK flag is set; a later setMaxAge call
            // overwrites it.
            hashMap["max_age"] = "3600"
        }
        setResponseType(AuthorizeConstants.RESPONSE_TYPE.CODE)
    }

    // Uses freshly generated random values as state and nonce.
    constructor(clientId: String) : this(
        generateRandomValue(),
        generateRandomValue()
    ) {
        // This runs after the primary init block, so client_id is stored after response_type.
        setClientID(clientId)
    }

    /**
     * Null is skipped, so passing null never clears a key that is already set. Empty strings are
     * still stored.
     */
    private fun setData(key: String, data: String?) {
        if (data != null) {
            hashMap[key] = data
        }
    }

    // authData != null -> {applicationType == SCHEME -> { login_hint 추가. display 강제 =schem. acr_value 강제=POS }}
    fun setAuthenticator(authenticatorData: AuthenticatorInfo?) = apply {
        // BIO only forces display to SCHEME. SCHEME also takes login_hint from the authenticator's
        // uri and forces acr_values to POS. A null authenticator or any other type leaves the map
        // unchanged.
        if(authenticatorData?.applicationType == APPLICATION_TYPE_BIO){
            setDisplay(AuthorizeConstants.DISPLAY.SCHEME)
        }
        else if (authenticatorData?.applicationType == APPLICATION_TYPE_SCHEME) {
            setLoginHint(authenticatorData?.uri)
            setDisplay(AuthorizeConstants.DISPLAY.SCHEME)
            setAcrValues(AuthorizeConstants.ACR.POS)
        }
    }
    // CHECKSTYLE:OFF
    fun setClientID(clientId: String) = apply { setData("client_id", clientId) }

    fun setResponseType(responseType: AuthorizeConstants.RESPONSE_TYPE) = apply {
        setData("response_type", responseType.type)
    }

    fun setResponseMode(responseMode: AuthorizeConstants.RESPONSE_MODE) = apply {
        setData("response_mode", responseMode.type)
    }

    fun setAccessToken(token: String?) = apply {
        // A null or empty token adds nothing. Otherwise the header is sent as "Bearer <token>".
        if (token.isNotNullOrEmpty()) {
            header[HEADER_KEY_NEW_ACCESS_TOKEN] = "$PREFIX_ACCESS_TOKEN$token"
        }
    }

    fun setCookie(cookie: String?) = apply {
        // Unlike the token setters, an empty cookie string is still stored. Any non-null cookie
        // also switches display to SESSION.
        cookie?.let {
            setDisplay(AuthorizeConstants.DISPLAY.SESSION)
            header[HEADER_KEY_COOKIE] = it
            }

    }

    fun setTidToken(token: String?) = apply {
        if (token.isNotNullOrEmpty()) {
            setDisplay(AuthorizeConstants.DISPLAY.SESSION)
            // The same Bearer prefix is used here, but under the Proxy-Authorization header.
            header[HEADER_KEY_TID_TOKEN] = "$PREFIX_ACCESS_TOKEN$token"
        }
    }

    fun setErrorUri(uri: String?) = apply { setData("error_uri", uri) }

    fun setState(state: String?) = apply { setData("state", state) }

    fun setAcrValues(acrValues: String?) = apply { setData("acr_values", acrValues) }

    /**
     * The enum's type is URL-encoded, while the String overload stores its value as given.
     */
    fun setAcrValues(acr: AuthorizeConstants.ACR?) =
        apply { setData("acr_values", acr?.type?.urlEncode()) }

    /**
     * The types are joined with single spaces, so [A, B] gives "A B". A null or empty list stores
     * "", which replaces any earlier acr_values.
     */
    fun setAcrValues(acrValues: ArrayList<AuthorizeConstants.ACR>?) = apply {
        val strBuf = StringBuilder()
        if (acrValues != null && acrValues.isNotEmpty()) {
            val size = acrValues.size

            for (i in 0 until size) {
                val acr = acrValues[i]
                strBuf.append(acr?.type).append(" ")
            }
            // This drops the trailing space left by the loop.
            strBuf.delete(strBuf.length - 1, strBuf.length)
        }

        setData("acr_values", strBuf.toString())
    }

    fun setDisplay(display: AuthorizeConstants.DISPLAY?) =
        apply { setData("display", display?.type) }

    fun setLoginHint(loginHint: String?) = apply { setData("login_hint", loginHint.urlEncode()) }

    fun setIss(iss: String?) = apply { setData("iss", iss) }

    fun setRecent(recent: String?) = apply { setData("recent", recent) }

    fun setDeviceInfo(deviceInfo: DeviceInfo?, appKeyHash: String? = null, requiresUtf8Encoding: Boolean = true) = apply {
        // appKeyHash is written into the passed DeviceInfo object itself before it is serialized.
        deviceInfo?.appKeyHash = appKeyHash
        var deviceInfoJson = deviceInfo?.toJson()
        // If encoding is turned off, the JSON is stored raw.
        if (requiresUtf8Encoding) {
            deviceInfoJson = deviceInfoJson.urlEncode()
        }
        setData("device_info", deviceInfoJson)
    }

    fun setMaxAge(maxAge: Int) = apply { setData("max_age", "$maxAge") }

    fun setNonce(nonce: String?) = apply { setData("nonce", nonce) }

    fun setRedirectUri(redirectUri: String?) = apply { setData("redirect_uri", redirectUri.urlEncode()) }

    fun setPrompt(prompt: AuthorizeConstants.PROMPT?) = apply { setData("prompt", prompt?.type) }

    fun setLandingUri(uri: String?) = apply { setData("landing_uri", uri) }

    fun setTargetLinkUri(uri: String?) = apply { setData("target_link_uri", uri.urlEncode()) }

    fun setCMDType(type: String?) = apply { setData("cmd_type", type) }

    fun setIdentityHint(identityHint: String?) = apply { setData("identity_hint", identityHint) }

    fun setAuthCode(authCode: String) = apply { setData("code", authCode) }

    fun setGrantType(grantType: AuthorizeConstants.GRANT) = apply { setData("grant_type", grantType.type) }

    fun setRefreshToken(refreshToken: String) = apply { setData("refresh_token", refreshToken) }

    fun setTermsGroupCd(groupCd: String) = apply { setData("terms_group_cd", groupCd) }

    fun setLanguage(language: String = "KR") = apply { setData("language", language) }

    fun setCodeChallenge(challenge: String) = apply { setData("code_challenge", challenge) }

    fun setCodeChallengeMethod(method: String = "S256") = apply { setData("code_challenge_method", method) }

    fun setCodeVerifier(verifier: String) = apply { setData("code_verifier", verifier) }

    /**
     * Passing false leaves any existing forked entry in place.
     */
    fun setForked(forked: Boolean) = apply { if (forked) setData("forked", "true") }

    fun setCallbackUrl(url: String) = apply { setData("cb_url", url) }

    /**
     * Keys and values are stored without encoding and can replace any parameter set earlier.
     */
    fun setParams(params: Map<String, String>) = apply {
        params.forEach {
            setData(it.key, it.value)
        }
    }

    fun setRequiredService(type: String) = apply {
        setData("required_service", type)
    }

    fun addedExceptionParams(params: String) = apply {
        setData("added_exceptions", params)
    }

    fun get(key: String): String {
        // A missing key gives the string "null" here, while getNonce and getDisplay return "".
        return hashMap[key].toString()
    }

    fun getNonce():String{
        return hashMap["nonce"] ?: ""
    }

    fun getHeaderMap(): HashMap<String, String> {
        // This returns the builder's own map, so callers who change it also change the builder's
        // headers.
        return header
    }

    fun getDisplay(): String {
        return hashMap["display"] ?: ""
    }

    /**
     * Values go in as stored (the setters already URL-encode the ones that need it) and pairs are
     * joined with &, in insertion order; dropLast removes the trailing &, and an empty map gives "".
     */
    val queryParams: String
        get() {
            val query = StringBuilder()
            for (key in hashMap.keys) {
                query.append(key).append("=").append(hashMap[key]).append("&")
            }
            return query.toString().dropLast(1)
        }

    companion object {
        const val APPLICATION_TYPE_SCHEME = "SCHEME"
        private const val APPLICATION_TYPE_BIO = "BIO"

        private const val HEADER_KEY_TID_TOKEN = "Proxy-Authorization"
        const val HEADER_KEY_NEW_ACCESS_TOKEN = "Authorization"
        private const val HEADER_KEY_COOKIE = "Cookie"
        const val PREFIX_ACCESS_TOKEN = "Bearer "

        private fun generateRandomValue(): String {
            // This takes 32 random bytes and formats each one as two lowercase hex digits,
            // negative bytes included, giving a 64-character string.
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
