/*
 * Holds the OpenID Connect parameter names, PKCE names and values, callback scheme parts and
 * domains that the request builders and result handlers use to build and read authorization URLs.
 */
package com.skt.tid.constants

internal object OIDCConstants {
    const val RESPONSE_TYPE = "response_type"
    const val RESPONSE_MODE = "response_mode"
    const val QR_LOGIN_CODE = "qr_login_code"
    const val USER_CODE = "user_code"
    const val CLIENT_ID = "client_id"
    const val TRANSACTION_ID = "transaction_id"
    const val STATE = "state"
    const val ACR_VALUES = "acr_values"
    const val DISPLAY = "display"
    const val LOGIN_HINT = "login_hint"
    const val ISS = "iss"
    const val RECENT = "recent"
    const val DEVICE_INFO = "device_info"
    const val MAX_AGE = "max_age"
    const val NONCE = "nonce"
    const val REDIRECT_URI = "redirect_uri"
    const val REQUIRED_SERVICE = "required_service"
    const val PROMPT = "prompt"
    const val TARGET_LINK_URI = "target_link_uri"
    const val LANDING_URI = "landing_uri"
    const val CMD_TYPE = "cmd_type"
    const val IDENTITY_HINT = "identity_hint"
    const val ERROR_URI = "error_uri"
    const val ERROR = "error"
    const val CODE = "code"
    const val FORKED = "forked"
    const val GRANT_TYPE = "grant_type"
    const val REFRESH_TOKEN = "refresh_token"
    const val TERMS_GROUP_CD = "terms_group_cd"
    const val SUB = "sub"
    const val SUBS_ID = "subs_id"

    /**
     * A fixed language value, unlike the parameter names above.
     */
    const val LANGUAGE = "KR"

    /**
     * In PKCE the challenge is derived from the verifier; with method S256 it is the
     * base64url-encoded SHA-256 hash of the verifier, and the verifier is sent later with the
     * token request.
     */
    const val CODE_CHALLENGE = "code_challenge"
    const val CODE_CHALLENGE_METHOD = "code_challenge_method"
    const val CODE_CHALLENGE_METHOD_VALUE = "S256"
    const val CODE_VERIFIER = "code_verifier"

    /**
     * CALLBACK_URL and SERVICE_CALLBACK_URL are different parameter names, "cb_url" and
     * "callback_url".
     */
    const val CALLBACK_URL = "cb_url"
    const val SERVICE_CALLBACK_URL = "callback_url"
    const val SERVICE_TYPE = "service_type"


    /**
     * The SDK's custom scheme that receives OIDC callbacks in the app.
     */
    const val OIDC_CALLBACK_SCHEME = "tid.sdk.web://"
    const val TID_AUTH_SCHEME_HOST = "tidauth"
    const val TID_AUTH_SCHEME_HOST_OLD = "android"
    /**
     * Expands to "tidauth/callback".
     */
    const val TID_AUTH_SCHEME_PATH = "$TID_AUTH_SCHEME_HOST/callback"
    /**
     * Paths matched against redirect paths; LoginResultHandler checks whether a path contains this
     * one to reopen the login in the app.
     */
    const val OIDC_REOPEN_IN_APP = "/reOpenInApp"
    const val OIDC_RESOURCE = "/resource"

    const val OIDC1_DOMAIN = "login-one.example"
    const val OIDC_DOMAIN = "login.example"

    const val OIDC_ADDED_EXCEPTIONS = "added_exceptions"
}
