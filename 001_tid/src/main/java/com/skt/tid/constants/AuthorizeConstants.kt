/*
 * Groups the enums whose string values the authorization flow sends as request parameters: prompt,
 * acr, display, response type and mode, and grant type. Each constant carries its value in `type`.
 */
package com.skt.tid.constants

class AuthorizeConstants {
    enum class PROMPT(val type: String) {
        NONE("none"),
        LOGIN("login"),
        CONSENT("consent"),
        FIDO_REG("fido_reg"),
        FIDO_REG_RESET("fido_reg_reset"),
        FIDO_AUTH("fido_auth"),
        FIDO_DEREGISTRATION("fido_dereg"),
        /**
         * The value holds a space rather than an underscore, unlike the other multi-word prompts.
         */
        CONFIRM_CONSENT("confirm consent"),
        MY_PAGE("mypage"),
        SELECT_ACCOUNT("select_account"),
        SCOPE("scope")
    }

    enum class ACR(val type: String) {
        LOGIN("login"),
        POS("pos"),
        BIO_IRIS("bio-iris"),
        BIO_FPT("bio-fpt"),
        BIO_FACE("bio-face"),
        PIN("pin"),
        POC("poc"),
        JOIN("join")
    }

    enum class DISPLAY(val type: String) {
        ID("id"),
        SESSION("session"),
        /**
         * WEB, PAGE, POPUP and REDIRECT all carry "redirect", so the value alone cannot tell which
         * of them was chosen.
         */
        WEB("redirect"),
        SCHEME("scheme"),
        NONE("none"),
        WEBVIEW("webview"),
        APPVIEW("appview"),
        PAGE("redirect"),
        POPUP("redirect"),
        REDIRECT("redirect"),
        TOKEN("access_token"),
        NATIVEVIEW("nativeview")
    }

    enum class RESPONSE_TYPE(val type: String) {
        CODE("code"),
        IMPLICIT("id_token")
    }

    enum class RESPONSE_MODE(val type: String) {
        SCHEME("scheme"),
        POLLING("polling"),
        PUSH("channel_push")
    }

    enum class GRANT(val type: String) {
        CODE("authorization_code"),
        REFRESH_TOKEN("refresh_token")
    }
}
