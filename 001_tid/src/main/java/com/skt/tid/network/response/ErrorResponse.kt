/*
 * Represents an error from the API or from the SDK itself as a code string plus a message. Code
 * lists the known numeric codes and their messages. Gson fills both fields from response JSON,
 * while the constructors build them from a Code, a copy, explicit strings or a map. isOk,
 * isInvalidToken and equalsCode compare the stored string against a Code's number written in
 * decimal.
 */
package com.skt.tid.network.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * ErrorResponse 정의 (API 전문, SDK 내부 오류 정보)

 * @see {@link Code#OK}
 */
class ErrorResponse {
    /**
     * Read from the JSON key detail_code, whereas toMap and the map constructor use the key
     * "error".
     */
    @SerializedName("detail_code")
    @Expose
    var errorCode: String? = null

    @SerializedName("error_description")
    @Expose
    var errorMessage: String? = null

    constructor() {}

    constructor(code: Code) {
        this.errorCode = code.code.toString()
        this.errorMessage = code.message
    }

    constructor(error: ErrorResponse) {
        this.errorCode = error.errorCode
        this.errorMessage = error.errorMessage
    }

    constructor(error: Code, errorMessage: String?) {
        this.errorCode = error.code.toString()
        // A non-null detail is appended in parentheses, e.g. ERROR_INTERNAL with "timeout" gives
        // the default 1008 message followed by " (timeout)".
        this.errorMessage = if (errorMessage != null) error.message + " (" + errorMessage + ")" else error.message
    }

    constructor(errorCode: String?, errorMessage: String?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }

    /**
     * A null map leaves both fields null; missing keys also give null.
     */
    constructor(map: HashMap<String, String>?) {
        if (map != null) {
            this.errorCode = map[KEY_ERROR]
            this.errorMessage = map[KEY_ERROR_DESCRIPTION]
        }
    }

    fun isInvalidToken(): Boolean {
        // True for codes 4015 and 1201; 4014 (INVALID_ACCESS_TOKEN) is not included.
        return Code.INVALID_TOKEN.equalsCode(errorCode) || Code.NO_TOKEN.equalsCode(errorCode)
    }

    fun isOk(): Boolean {
        return Code.OK.equalsCode(errorCode)
    }

    override fun toString(): String {
        return "errorCode:" + errorCode + ", errorMessage:" + errorMessage
    }

    fun toMap(defaultError: Code): Map<String, String> {
        // The local copy allows a smart cast; a null errorMessage becomes the text "null" in the
        // map.
        val errorCode = errorCode
        if (errorCode != null) {
            return mapOf(KEY_ERROR to errorCode, KEY_ERROR_DESCRIPTION to errorMessage.toString())
        } else {
            return defaultError.toMap()
        }
    }

    /**
     * Codes given no message get getDefaultMessage(code), e.g. the message of ERROR_DECRYPT ends
     * with "(1102)".
     */
    enum class Code(val code: Int, val message: String = getDefaultMessage(code)) {
        OK(0, "SUCCESS"),
        // 초기화 & 클라이언트 ID 미설정 (1000~1099)
        NO_CLIENT_ID(1001),

        ERROR_NOT_INITIALIZED(1002),

        HTTP_IO_EXCEPTION(1003, "네트워크 상태 확인이 필요합니다. (1003)"),

        ERROR_PREVIOUS(1005, "이전 요청을 수행 중입니다. 잠시 후 다시 시도해 주십시오. (1005)"),

        ERROR_INTERNAL(1008),

        // 토큰 암복호화 오류 (1100~1199)
        ERROR_ENCRYPT(1101),

        ERROR_DECRYPT(1102),

        // 토큰 없음 (1200~1299)
        NO_TOKEN(1201, "Token이 존재하지 않음"),

        // 네트워크 예외/결과 없음 (1300~1399)
        ERROR_JSON_FORMAT(1301),

        ERROR_EMPTY_RESULT(1302),

        ERROR_INVALID_RESULT(1303),

        ERROR_INVALID_LOGIN_URL(1304),

        ERROR_LOAD_CUSTOM_TAB(1305),

        ERROR_WEBVIEW_NOT_AVAILABLE(1306),

        // SDK 내부 처리에서 요청 취소/종료 (1500~1599)
        USER_CANCEL(1500, "사용자에 의해 취소되었습니다."),

        APP_TO_APP_LOGIN_CANCEL(1501, "App to App 로그인 승인 요청이 취소되었습니다."),

        TOKEN_RESTORE_SUCCESS(1700),

        TOKEN_RESTORE_FAILURE(1701),

        // 잘못된 ClientID 설정 & 서버 불가 (1800~1899)
        ERROR_ACCESS_DENIED(1800, "등록된 채널만 이용 가능한 서비스 입니다."),

        ERROR_INVALID_CLIENT_ID(1801, "유효하지 않은 Client ID 입니다."),

        ERROR_NOT_INSTALLED_AUTHENTICATOR(1802, "Authenticator가 설치되어 있지 않습니다."),

        ERROR_EMPTY_SCHEME(1803, "응답 결과값이 없습니다."),

        ERROR_UNKNOWN_INTERFACE(1804, "처리 불가능한 JavaScriptInterface 입니다."),

        ERROR_INVALID_REDIRECT_URI(1805, "유효하지 않은 redirectUri 입니다."),

        NOT_FOUND_SCHEME(1809, "scheme을 실행할 수 없습니다."),

        OTHER_TID_LOGIN(8091, "다른 T 아이디로 로그인"),

        INVALID_ACCESS_TOKEN(4014),

        INVALID_TOKEN(4015);

        /**
         * Exact decimal string match: OK matches "0" but not "00" or null.
         */
        fun equalsCode(code: String?): Boolean {
            return code == this.code.toString()
        }

        fun toMap(): Map<String, String> {
            return mapOf(KEY_ERROR to code.toString(), KEY_ERROR_DESCRIPTION to message)
        }

        /**
         * Builds a new ErrorResponse on every access.
         */
        val errorResponse: ErrorResponse
            get() = ErrorResponse(this)
    }

    companion object {
        private const val KEY_ERROR: String = "error"
        private const val KEY_ERROR_DESCRIPTION: String = "error_description"

        fun getDefaultMessage(code: Int): String {
            return "T아이디 이용 오류가 발생했습니다. ($code)"
        }

        /**
         * A missing errorResponse compares null against "0" and returns false.
         */
        fun OK(authResult: AuthResult): Boolean {
            return Code.OK.equalsCode(authResult.errorResponse?.errorCode)
        }
    }
}
