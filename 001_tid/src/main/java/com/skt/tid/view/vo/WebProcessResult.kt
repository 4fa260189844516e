/*
 * Turns a raw result string from a login, resource or in-app web flow into a result type, an error
 * code and message, and optional extra key-value results. The init block dispatches once on
 * processType. Each process method reads query parameters, through Uri or splitQueryMessage, and
 * writes resultType, result and the error fields via the setError overloads. Callers then read
 * getResult, which falls back to an error query string when result is empty, and getReturnScheme,
 * which builds a URL under returnScheme from getResult. resultType starts as TYPE_ERROR and keeps
 * that value unless a branch changes it.
 */
package com.skt.tid.view.vo

import android.net.Uri
import android.webkit.URLUtil
import androidx.annotation.Keep
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.utils.extension.isNotNullOrEmpty
import com.skt.tid.utils.extension.urlDecode
import com.skt.tid.utils.extension.urlEncode
import com.skt.tid.view.webview.WebViewResultType
import com.skt.tid.view.webview.WebViewResultType.*

class WebProcessResult @JvmOverloads constructor(processType: WebViewResultType?, private var result: String? = null, private var returnScheme: String? = null) {

    @Keep
    companion object {
        /**
         * Query key read for the error code of resource results; it is also the key dropped from
         * extraResult.
         */
        const val RESPONSE_RESOURCE = "error_code"
        /**
         * Query key holding the error code of reopen-in-app results.
         */
        const val RESPONSE_INAPP = "error"
        const val ERROR_DESCRIPTION = "error_description"
    }

    // Branches that only call setError, such as WEBVIEW_MAIN_CLOSE, leave this default, so they
    // report an error type.
    var resultType : ResultType = ResultType.TYPE_ERROR
    var errorCode: String? = null
    var errorMessage: String? = null
    // Filled only by processResourceResult on success.
    var extraResult: Map<String, String>? = null
    // Value of the display parameter in webview login results; it decides how location is
    // interpreted.
    private var displayType: String? = null

    init {
        // Runs once at construction, so result must already hold the raw string. A null or
        // unlisted processType ends in ERROR_UNKNOWN_INTERFACE.
        when (processType) {
            WEBVIEW_MAIN_LOGIN_RESULT, WEBVIEW_MAIN_APP_TO_APP_LOGIN_RESULT -> {
                processWebViewLoginResult()
            }
            APPVIEW_MAIN_LOGIN_RESULT -> {
                processAppViewLoginResult()
            }
            WEBVIEW_RESOURCE_RESULT -> {
                processResourceResult()
            }
            WEBVIEW_REOPEN_INAPP_RESULT -> {
                processReopenInAppResult()
            }
            WEBVIEW_NOT_AVAILABLE -> {
                this.setError(ErrorResponse.Code.ERROR_WEBVIEW_NOT_AVAILABLE)
                this.resultType = ResultType.TYPE_ERROR_WEBVIEW_NOT_INSTALLED
            }
            APPVIEW_FAIL_CUSTOM_TAB -> {
                this.setError(ErrorResponse.Code.ERROR_LOAD_CUSTOM_TAB)
                this.resultType = ResultType.TYPE_ERROR_CUSTOMTAB
            }
            APPVIEW_INVALID_LOGIN_URL -> {
                this.setError(ErrorResponse.Code.ERROR_INVALID_LOGIN_URL)
                this.resultType = ResultType.TYPE_ERROR_URL
            }
            WEBVIEW_MAIN_CLOSE -> {
                this.setError(ErrorResponse.Code.USER_CANCEL)
            }
            else -> {
                this.setError(ErrorResponse.Code.ERROR_UNKNOWN_INTERFACE)
            }
        }
    }

    // getReturnScheme reads this at call time, so it can be set after construction.
    fun setReturnScheme(returnScheme: String?) {
        this.returnScheme = returnScheme
    }

    fun getErrorResponse(): ErrorResponse {
        return ErrorResponse(errorCode, errorMessage)
    }

    fun getReturnScheme(): String {
        val result = getResult() ?: ""

        if (result.isEmpty()) {
            val errorMap = if (errorCode != null && errorCode!!.isNotEmpty()) getErrorMap(errorCode, errorMessage) else
                ErrorResponse.Code.ERROR_EMPTY_SCHEME.let { err-> getErrorMap(err.code.toString(), err.message) }

            return "$returnScheme?$errorMap"
        }

        val returnSchemeString = returnScheme ?: ""

        // With a null returnScheme the prefix is empty, so any result matches and is returned
        // unchanged.
        if (result.startsWith(returnSchemeString)) {
            return result
        } else if (URLUtil.isNetworkUrl(result)) {
            return "$returnScheme?callback=${result.urlEncode()}"
        }

        // Anything else, such as an error query, is appended after the question mark.
        return "$returnScheme?$result"
    }

    // Expects result to be a query string such as display=scheme&location=...; the decoded
    // location becomes the new result.
    private fun processWebViewLoginResult() {

        val msgMap: HashMap<String, String> = splitQueryMessage(result)

        this.displayType = msgMap["display"]

        if(displayType?.isNotNullOrEmpty() == true) {

            this.result = msgMap["location"].urlDecode()

            val resultUri = this.result?.let { Uri.parse(it) }

            // redirect, page and webview all treat location as a URL. The error fields come from
            // its error and error_description parameters, which are null when absent.
            when (displayType) {
                "redirect", "page" , "webview"-> {

                    this.resultType = ResultType.TYPE_URL

                    if (resultUri != null) {
                        this.setError(resultUri.query("error"), resultUri.query("error_description"))
                    } else {

                        this.setError(ErrorResponse.Code.ERROR_EMPTY_RESULT)
                    }
                }
                "scheme" -> {
                    // Errors come first from the callback parameter, parsed as a query. Otherwise
                    // they come from the URI's own query when it has an error parameter. If
                    // neither applies, no error is set.
                    this.resultType = ResultType.TYPE_SCHEME

                    val callback = resultUri?.query("callback")

                    if (callback?.isNotNullOrEmpty() == true) {
                        this.checkQueryError(callback)
                    }

                    else if (resultUri?.query("error")?.isNotNullOrEmpty() == true) {

                        this.checkQueryError(resultUri?.query)
                    }
                }

                else -> {
                    // An unknown display value keeps TYPE_ERROR and parses the decoded location as
                    // a query.
                    this.resultType = ResultType.TYPE_ERROR
                    this.checkQueryError(getResult())
                }
            }
        }

        else {

            // Without display, a plain http or https result is handled like the URL case above.
            if(URLUtil.isNetworkUrl(result)) {

                this.resultType = ResultType.TYPE_URL

                val urlResultUri = this.result?.let { Uri.parse(it) }

                if (urlResultUri != null) {
                    this.setError(urlResultUri.query("error"), urlResultUri.query("error_description"))
                } else {

                    this.setError(ErrorResponse.Code.ERROR_EMPTY_RESULT)
                }
            }

            else {

                // Otherwise the result must be a query carrying error; if it has none,
                // ERROR_EMPTY_SCHEME is reported.
                if(msgMap.containsKey("error")) {

                    this.resultType = ResultType.TYPE_ERROR

                    this.setError(msgMap)

                } else {

                    this.resultType = ResultType.TYPE_ERROR

                    ErrorResponse.Code.ERROR_EMPTY_SCHEME.let {
                        this.setError(it.code.toString(), it.message)
                    }
                }
            }
        }
    }

    private fun processAppViewLoginResult() {

        // Parameters are read from the raw string before the whole result is decoded below.
        val resultUri = this.result?.let { Uri.parse(it) }

        val code = resultUri?.query("code")
        val turl = resultUri?.query("turl")
        val errorCode = resultUri?.query("error")

        this.result = this.result.urlDecode()

        // An error value of 0 counts as success; any other value, even an empty one, is an error.
        if (errorCode != null && errorCode != "0") {

            this.setError(errorCode, resultUri.query("error_description").urlDecode())

        } else {

            // code gives TYPE_URL, and turl gives TYPE_REOPEN_WEBVIEW; code takes precedence when
            // both are present.
            when {
                code.isNotNullOrEmpty() -> {

                    this.resultType = ResultType.TYPE_URL
                }

                turl.isNotNullOrEmpty() -> {

                    this.resultType = ResultType.TYPE_REOPEN_WEBVIEW
                }

                else -> {

                    // When neither is present, resultType stays TYPE_ERROR.
                    ErrorResponse.Code.ERROR_INVALID_RESULT.let {

                        this.setError(it.code.toString(), it.message)
                    }
                }
            }
        }
    }

    private fun processResourceResult()  {

        // Here the result is decoded before parsing, and resultType is TYPE_RESOURCE even on
        // error.
        this.result = this.result.urlDecode()
        this.resultType = ResultType.TYPE_RESOURCE

        val resultUri = this.result?.let { Uri.parse(it) }
        val resourceErrorCode = resultUri?.query(RESPONSE_RESOURCE) ?: ""

        // A missing, empty or 0 error_code means success, for example error_code=0&name=a gives
        // extraResult {name=a}.
        if (resourceErrorCode.isEmpty() || resourceErrorCode == "0") {

            this.setExtraResult(resultUri?.query)
        } else {

            this.setError(resourceErrorCode, resultUri?.query(ERROR_DESCRIPTION))
        }
    }

    private fun processReopenInAppResult() {

        // On success only, the result is decoded and the type becomes TYPE_REOPEN_INAPP.
        val resultUri = this.result?.let { Uri.parse(it) }

        val resourceErrorCode = resultUri?.query(RESPONSE_INAPP)

        if (resourceErrorCode != null && resourceErrorCode != "0") {

            this.setError(resourceErrorCode, resultUri.query(ERROR_DESCRIPTION).urlDecode())

        } else {

            this.result = this.result.urlDecode()
            this.resultType = ResultType.TYPE_REOPEN_INAPP
        }
    }

    private fun setError(msgMap: HashMap<String, String>) {
        setError(msgMap["error"], msgMap["error_description"])
    }

    private fun setError(errorCode : ErrorResponse.Code?) {

        // The enum's numeric code is stored as a string.
        setError(errorCode?.code.toString(), errorCode?.message)
    }

    // Every setError overload ends here; both fields are overwritten together, so a null pair
    // clears an earlier error.
    private fun setError(errorCode: String? , errorMessage: String?) {

        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }

    // Keeps every pair of the given query except error_code.
    private fun setExtraResult(errors: String?) {

        val removeCode = splitQueryMessage(errors)
        removeCode.remove(RESPONSE_RESOURCE)
        this.extraResult = removeCode
    }

    // Overwrites both error fields from a query string, using null for any key that is absent.
    private fun checkQueryError(queryString: String?) {

        splitQueryMessage(queryString).run {

            setError(this["error"], this["error_description"])
        }
    }

    // Splits on & and then on the first = without decoding. A pair without = maps to an empty
    // value, later duplicates overwrite earlier ones, and null gives an empty map, for example
    // a=1&b=x=y&c gives {a=1, b=x=y, c=}.
    private fun splitQueryMessage(msg: String?): HashMap<String , String> {

        val stringMap = HashMap<String , String>()

        msg?.split("&")?.forEach {

            val splitRes = it.split("=" , limit = 2)

            if (splitRes.isNotEmpty()) {

                stringMap[splitRes[0]] = if(splitRes.size > 1) splitRes[1] else ""
            }
        }

        return stringMap
    }

    // Falls back to an error query when result is null or empty, for example code 100 with message
    // bad gives error=100&error_description=bad.
    fun getResult(): String? {

        return if (this.result.isNullOrEmpty()) {

            getErrorMap(this.errorCode, this.errorMessage)

        } else {

            this.result
        }
    }

    private fun getErrorMap(errorCode: String?, errorMessage: String?) : String {

        return "error=" + errorCode + "&error_description=" + errorMessage
    }

    // Shorthand for Uri.getQueryParameter, which returns the decoded value or null.
    private fun Uri.query(key: String) = getQueryParameter(key)
}
