/*
 * Runs the SDK's HTTP calls to the member server: it fetches client metadata, exchanges
 * authorization codes and refresh tokens for tokens, validates tokens, loads user info, logs out
 * and sends custom resource calls. Fire-and-forget entry points launch on a main-dispatcher
 * supervisor scope, and the rest are suspend functions that the caller awaits. Every request with
 * a context goes through executeRequest or executeRequestForJson, which add the device-info header
 * and run HttpRequest.executeOnIo. Expiry is judged locally by isExpiredAccessToken, and
 * checkValidRefreshToken refreshes an expired token before web, user-info and resource calls.
 * Newly issued tokens are saved to TokenStore and blockstore, and each request first records its
 * path and builder in the given TidExceptionHandler.
 */
package com.skt.tid.network

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.skt.tid.TidAuthLib
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.constants.LoginType
import com.skt.tid.exception.TidDecryptException
import com.skt.tid.exception.TidEmptyResultException
import com.skt.tid.exception.TidExceptionHandler
import com.skt.tid.exception.TidInvalidResultException
import com.skt.tid.model.TokenMigrator
import com.skt.tid.network.builder.AuthorizeRequestBuilder
import com.skt.tid.network.remote.PrepareResultCallBack
import com.skt.tid.network.response.AuthResult
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.NetworkResponse
import com.skt.tid.network.response.TokenInfo
import com.skt.tid.network.response.getCreateDateMillis
import com.skt.tid.network.response.getErrorResponse
import com.skt.tid.network.response.isInvalidAccessToken
import com.skt.tid.utils.DeviceInfo
import com.skt.tid.utils.PreferenceUtil
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.utils.addBlockstore
import com.skt.tid.utils.clearBlockstore
import com.skt.tid.view.AuthLogoutResult
import com.skt.tid.view.dispatchLogoutResult
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AuthRepository : BaseRepository() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or its other launches, and
     * each launched block starts on the main dispatcher.
     */
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // ------------------------------------------------------------------
    // Public APIs
    // ------------------------------------------------------------------

    internal fun getPrepareList(clientId: String?, deviceInfo: DeviceInfo?, callBack: PrepareResultCallBack) {
        // Builds the metadata URL from the current apiUrl and puts the device info JSON into a
        // query parameter, which Uri.Builder encodes.
        val strUri = Uri.parse("$apiUrl/public/channel/v10/metadata/clients/$clientId").buildUpon()
            .appendQueryParameter("device_info", deviceInfo?.toJson())
            .build().toString()
        repoScope.launch {
            // fetchPrepareList receives the finished URL and this repository, and it reports its
            // outcome through callBack rather than by returning it.
            fetchPrepareList(strUri, callBack)
        }
    }

    internal fun requestAuthorizeLoginByProvider(
        builder: AuthorizeRequestBuilder,
        callBack: LoginResultCallBack<String>
    ) {
        repoScope.launch {
            // The whole provider login flow runs inside the launched coroutine, and its result
            // reaches the caller only through callBack.
            runAuthorizeLoginByProvider(builder, callBack)
        }
    }

    /**
     * [accessToken]의 만료(삭제)를 비동기로 요청한다.
     */
    fun requestExpiredAccessToken(clientId: String, accessToken: String) {
        // This overload is fire-and-forget: the response is discarded and nothing reports success
        // or failure to the caller.
        SdkMonitor.d("Request logout. (clientId = $clientId)")
        // An empty clientId or accessToken returns quietly, so no DELETE request is sent.
        if (clientId.isEmpty()) {
            return
        }
        if (accessToken.isEmpty()) {
            return
        }
        val headers = hashMapOf<String, String>()
        headers["Authorization"] = "Bearer $accessToken"
        // The request is built directly rather than through executeRequest, so the tid-device-info
        // header is not added here.
        repoScope.launch {
            val httpRequest = HttpRequest("$apiUrl/oidc/v20/token/clients/$clientId")
            httpRequest.httpMethod = "DELETE"
            httpRequest.headers = headers
            HttpRequest.executeOnIo(httpRequest)
        }
    }

    // ------------------------------------------------------------------
    // 회원 서버 접속 주소 리스트
    // ------------------------------------------------------------------

    enum class SERVER(private val displayName: String, private val server: String, ) {
        /**
         * Each constant pairs a display label with the base URL that becomes apiUrl.
         */
        DEV("개발", "https://dev-tapi.t-id.co.kr"),
        QA("QA", "https://qa-tapi.t-id.co.kr"),
        STG("스테이징", "https://stg-tapi.t-id.co.kr"),
        PROD("상용", "https://tapi.t-id.co.kr");

        /** 시스템 속성 tid.server.url 이 있으면 그 주소(테스트용 대체 서버)를 쓴다. */
        val hostUrl: String get() = System.getProperty(SERVER_URL_PROPERTY) ?: server
        val hostName: String get() = displayName

        companion object {
            fun getDisplayName(server: SERVER?): String {
                // The firstOrNull lookup only maps null to PROD, because a non-null entry always
                // matches itself; for example, getHostUrl(null) returns PROD's URL.
                val availableServer = SERVER.entries.firstOrNull { it == server } ?: PROD
                return availableServer.hostName
            }

            fun getHostUrl(server: SERVER?): String {
                val availableServer = SERVER.entries.firstOrNull { it == server } ?: PROD
                return availableServer.hostUrl
            }

            /**
             * This is an exact string reverse lookup, so null, an unknown host or a differently
             * formatted URL (such as one with a trailing slash) all resolve to PROD.
             */
            fun find(server: String?): SERVER {
                return when (server) {
                    DEV.hostUrl -> DEV
                    QA.hostUrl -> QA
                    STG.hostUrl -> STG
                    PROD.hostUrl -> PROD
                    else -> PROD
                }
            }
        }
    }

    companion object {
        /**
         * This value is mutable and shared by every instance. Default url arguments read it at
         * call time, so changing it redirects all later requests, including the metadata and
         * fire-and-forget logout calls.
         */
        const val SERVER_URL_PROPERTY = "tid.server.url"

        var apiUrl: String = SERVER.PROD.hostUrl
    }

    /**
     * 일반적인 HTTP 요청을 실행하고 결과를 반환합니다.
     * 캐시 로직 없이 순수하게 네트워크 요청만 수행합니다.
     */
    private suspend fun executeRequest(
        context: Context,
        path: String,
        method: String,
        headers: HashMap<String, String>? = null,
        authorizeRequestBuilder: AuthorizeRequestBuilder? = null,
        url: String = apiUrl,
        body: String? = null
    ): NetworkResponse {
        // The path is concatenated directly onto the base URL, so callers pass paths that begin
        // with "/".
        val httpRequest = HttpRequest("$url$path")
        httpRequest.httpMethod = method
        httpRequest.headers = headers
        
        // 공통: tid-device-info 헤더 주입
        TidAuthLib.getInstance(context).deviceInfo?.toJson()?.let { json ->
             val currentHeaders = httpRequest.headers ?: emptyMap()
             // Adding with plus builds a new map that adds or replaces the tid-device-info entry.
             // The header is added only when both the device info and its JSON are non-null.
             httpRequest.headers = currentHeaders + mapOf("tid-device-info" to json)
        }

        // A null builder leaves the query parameters null, so the request carries no parameters.
        httpRequest.queryParams = authorizeRequestBuilder?.hashMap
        // The body is assigned only when it is non-null, so HttpRequest keeps its own default
        // otherwise.
        body?.let { httpRequest.body = it }
        return HttpRequest.executeOnIo(httpRequest)
    }

    private suspend fun executeRequestForJson(
        context: Context,
        path: String,
        method: String,
        body: String?,
        authorizeRequestBuilder: AuthorizeRequestBuilder,
        url: String = apiUrl,
    ): NetworkResponse {
        val httpRequest = HttpRequest("$url$path")
        httpRequest.httpMethod = method
        // Unlike executeRequest, the headers come from the builder, and the body is assigned even
        // when it is null.
        httpRequest.headers = authorizeRequestBuilder.header
        
        // 공통: tid-device-info 헤더 주입
        TidAuthLib.getInstance(context).deviceInfo?.toJson()?.let { json ->
             val currentHeaders = httpRequest.headers ?: emptyMap()
             httpRequest.headers = currentHeaders + mapOf("tid-device-info" to json)
        }

        // The builder's map supplies the query parameters, so any values the caller set on it are
        // sent with the request.
        httpRequest.queryParams = authorizeRequestBuilder.hashMap
        httpRequest.body = body
        return HttpRequest.executeOnIo(httpRequest)
    }

    // **********************************************************************
    // 인증 확인
    // **********************************************************************

    /**
     * 토큰 발급을 요청하고 발급된 토큰을 저장한다.
     */
    private suspend fun processAuthorizeWithToken(
        context: Context,
        authorizeRequestBuilder: AuthorizeRequestBuilder,
        codeVerifier: String?,
        grantType: AuthorizeConstants.GRANT,
        tidExceptionHandler: TidExceptionHandler,
    ): AuthResult {
        SdkMonitor.d("request AccessToken -> processAuthorizeWithToken")
        val path = "/oidc/v20/token"
        // The handler records the path and builder before the request, so they are already in
        // place if the call later throws.
        tidExceptionHandler.logTag = path
        tidExceptionHandler.requestBuilder = authorizeRequestBuilder

        // The grant parameters travel as the builder's query parameters, alongside an empty header
        // map to which only the device-info header is added.
        val response = executeRequest(
            context = context,
            path = path,
            method = "POST",
            headers = hashMapOf(),
            authorizeRequestBuilder = authorizeRequestBuilder,
        )

        if (response.HTTP_SUCCESS) {
            // A blank body and an unparseable body both end in TidEmptyResultException, because
            // runCatching turns a Gson failure into null.
            response.response.takeIf { it.isNotBlank() }?.let {
                val tokenInfo = runCatching {
                    Gson().fromJson<TokenInfo>(it, object : TypeToken<TokenInfo>() {}.type)
                }.getOrNull()
                if (tokenInfo != null) {
                    // Only the authorization-code grant requires an id_token. Its decoded payload
                    // becomes userInfo, and a missing or blank id_token throws
                    // TidInvalidResultException. A refresh grant keeps whatever Gson parsed.
                    if (grantType == AuthorizeConstants.GRANT.CODE) {
                        val idToken = tokenInfo.idToken
                        if (idToken == null || idToken.isBlank()) {
                            throw TidInvalidResultException()
                        }
                        val payload = IdTokenParser.decodePayload(idToken)
                        val parsedIdToken = IdTokenParser.parseIdTokenBytes(payload)
                        tokenInfo.userInfo = parsedIdToken
                    }

                    // insertAccessToken saves only when both tokens are non-blank, but the
                    // blockstore write below still runs either way.
                    insertAccessToken(context, tokenInfo, codeVerifier)
                    addBlockstore(
                        context,
                        tokenInfo.refreshToken,
                        codeVerifier,
                        TidAuthLib.getInstance(context).deviceId,
                    )
                    return AuthResult(ErrorResponse(ErrorResponse.Code.OK), tokenInfo)
                } else {
                    throw TidEmptyResultException()
                }
            } ?: run {
                throw TidEmptyResultException()
            }
        } else {
            // A non-success HTTP status is returned wrapped in AuthResult rather than thrown, so
            // callers inspect OK().
            return AuthResult(response)
        }
    }

    /**
     * access_token의 만료(삭제)를 요청한다.
     */
    private suspend fun requestExpiredAccessToken(
        context: Context,
        clientId: String,
        accessToken: String?,
        tidExceptionHandler: TidExceptionHandler,
    ): NetworkResponse {
        val headers = hashMapOf<String, String>()
        // The token goes only in the Authorization header. The DELETE carries no query parameters.
        headers["Authorization"] = "Bearer $accessToken"
        val path = "/oidc/v20/token/clients/$clientId"
        tidExceptionHandler.logTag = path
        // This builder is created only so the handler records the headers. It is not passed to
        // executeRequest.
        tidExceptionHandler.requestBuilder =
            AuthorizeRequestBuilder(clientId).apply {
                this.header = headers
            }

        return executeRequest(
            context = context,
            path = path,
            method = "DELETE",
            headers = headers,
        )
    }

    /**
     * 할당된 토큰을 삭제 실패 시 재시도하며, 토큰에 대한 재발행을 실행한다.
     */
    private suspend fun retryRequestLogout(
        context: Context,
        clientId: String,
        loginResponse: TokenInfo,
        callback: AuthLogoutResult,
        tidExceptionHandler: TidExceptionHandler,
    ) {
        // The final true forces a refresh whatever the local expiry says, because the server has
        // already rejected the current access token. The refresh runs with isWebRequest set, so no
        // validation call follows it.
        val tokenResult = checkValidRefreshToken(
            context = context,
            clientId = clientId,
            tokenInfo = loginResponse,
            tidExceptionHandler = tidExceptionHandler,
            true
        )
        if (ErrorResponse.OK(tokenResult)) {
            tokenResult.tokenInfo?.let { tokenInfo ->
                tokenInfo.accessToken?.let { token ->
                    val response = requestExpiredAccessToken(context, clientId, token, tidExceptionHandler)
                    // The forced refresh saved new tokens and wrote blockstore; the device stays
                    // logged out.
                    TokenMigrator.clearToken()
                    clearBlockstore(context)
                    SdkMonitor.d("logout retry result:$response")
                    // A null error response tells dispatchLogoutResult that the retried logout
                    // succeeded.
                    val errorResponse = if (response.HTTP_SUCCESS) null else response.getErrorResponse()
                    dispatchLogoutResult(callback, errorResponse)
                }
            }
        } else {
            // When the refresh fails, its error is delivered to the callback and no logout is
            // attempted.
            val errorResponse = tokenResult.errorResponse
            dispatchLogoutResult(callback, errorResponse)
        }
    }

    /**
     * 토큰을 최종 체크하는 단계로 최종적으로 토큰이 유효한지 여부를 확인한다.
     */
    private suspend fun requestValidToken(
        context: Context,
        clientId: String,
        tokenInfo: TokenInfo?,
        tidExceptionHandler: TidExceptionHandler
    ): AuthResult {
        // A missing tokenInfo or access token throws instead of returning an error result.
        if (tokenInfo == null) throw TidEmptyResultException()

        val accessToken = tokenInfo.accessToken
        if (accessToken.isNullOrEmpty()) throw TidEmptyResultException()

        // The method edits a copy, so changes to expiresIn, userInfo and codeVerifier do not reach
        // the caller's object.
        val adoptedTokenInfo = tokenInfo.copy()

        val headers = hashMapOf<String, String>()
        headers["Authorization"] = "Bearer ${adoptedTokenInfo.accessToken}"
        val path = "/oidc/v20/token/valid"
        val authorizeRequestBuilder = AuthorizeRequestBuilder(clientId).apply {
            this.header = headers
        }
        tidExceptionHandler.logTag = path
        tidExceptionHandler.requestBuilder = authorizeRequestBuilder

        val response: NetworkResponse = executeRequest(
            context = context,
            path = path,
            method = "GET",
            headers = headers,
        )

        // A non-success status is returned as an error result without parsing the body.
        if (!response.HTTP_SUCCESS) return AuthResult(response)

        // The success body is parsed as claim JSON, and the result becomes the returned copy's
        // userInfo.
        return response.response.takeIf { it.isNotBlank() }?.let {
            // createDate 기준 경과 시간만큼 expiresIn 보정
            getCreateDateMillis(adoptedTokenInfo)?.let { createDate ->
                val elapsedSeconds: Int = getElapsedSeconds(createDate)
                // return@let leaves expiresIn unchanged when it is null. Otherwise it becomes the
                // remaining seconds: for example, expiresIn 3600 with creation 600 seconds ago
                // gives 3000.
                val previous = adoptedTokenInfo.expiresIn ?: return@let
                adoptedTokenInfo.expiresIn = previous - elapsedSeconds
            }
            adoptedTokenInfo.userInfo = IdTokenParser.parseIdTokenJson(it)
            // The returned copy drops the code verifier.
            adoptedTokenInfo.codeVerifier = null
            AuthResult(ErrorResponse(ErrorResponse.Code.OK), adoptedTokenInfo)
        }.also {
            // The result is null only when the body is blank, and that case throws, so the
            // following !! cannot fail.
            if (it == null) {
                throw TidEmptyResultException()
            }
        }!!
    }

    // createDate 기준 경과 시간 (초)
    private fun getElapsedSeconds(createDateMillis: Long): Int {
        val now = System.currentTimeMillis()
        val elapsedMillis = now - createDateMillis
        // The conversion truncates, so 90,500 ms becomes 90 seconds. A creation time in the future
        // gives a negative value, which is clamped to 0.
        return TimeUnit.MILLISECONDS.toSeconds(elapsedMillis).toInt().coerceAtLeast(0)
    }

    /**
     * [refreshToken]을 통해 로그인 인증 요청을 실행한다.
     */
    private suspend fun refreshAuthorizeWithRefreshToken(
        context: Context,
        clientId: String,
        refreshToken: String,
        codeVerifier: String?,
        isWebRequest: Boolean = false,
        isForked: Boolean = false,
        tidExceptionHandler: TidExceptionHandler,
    ): AuthResult {
        // The code verifier is sent only when it is non-blank. The forked flag is always set from
        // isForked.
        val authorizeRequestBuilder = AuthorizeRequestBuilder(clientId).apply {
            setGrantType(AuthorizeConstants.GRANT.REFRESH_TOKEN)
            setRefreshToken(refreshToken)
            if (!codeVerifier.isNullOrBlank()) {
                setCodeVerifier(codeVerifier)
            }
            setForked(isForked)
        }

        // The REFRESH_TOKEN grant skips the id_token requirement. As with any successful grant,
        // the new tokens are saved and written to blockstore.
        val tokenResult = processAuthorizeWithToken(
            context = context,
            authorizeRequestBuilder = authorizeRequestBuilder,
            codeVerifier = codeVerifier,
            grantType = AuthorizeConstants.GRANT.REFRESH_TOKEN,
            tidExceptionHandler = tidExceptionHandler,
        )
         // 웹 요청이 아닌 경우 토큰 유효성 확인과 함께 사용자 정보를 갱신
         if (ErrorResponse.OK(tokenResult) && !isWebRequest) {
            // An OK result without tokenInfo is treated as an empty response.
            val tokenInfo = tokenResult.tokenInfo?: throw TidEmptyResultException()
            return requestValidToken(context, clientId, tokenInfo, tidExceptionHandler)
         }
        // Failed refreshes and web requests return the raw token result, with no server-side
        // validation.
        return tokenResult
    }

    // **********************************************************************
    // 회원 서버 접속
    // **********************************************************************

    suspend fun progressLogin(
        context: Context,
        clientId: String,
        tokenInfo: TokenInfo,
        isForked: Boolean,
        isTokenExpiryCheckUnnecessary: Boolean,
        tidExceptionHandler: TidExceptionHandler,
        isUserInfoRequest: Boolean,
    ): AuthResult {
        // When isTokenExpiryCheckUnnecessary is true, this branch is skipped and the method always
        // refreshes. Otherwise a still-valid token is either validated by the server or returned
        // unchanged, depending on isUserInfoRequest.
        if (!isTokenExpiryCheckUnnecessary && !isExpiredAccessToken(tokenInfo)) { // 로그인 토큰이 아직 유효한 경우 유저 정보 조회
            if (isUserInfoRequest) {
                SdkMonitor.d("access_token is valid. -> requestUserInfo")
                return requestValidToken(context, clientId, tokenInfo, tidExceptionHandler)
            } else {
                return AuthResult(
                    ErrorResponse(ErrorResponse.Code.OK),
                    tokenInfo
                )
            }
        }
        // refresh token으로 로그인 인증 요청
        val refreshToken = tokenInfo.refreshToken
        // Without a refresh token, an expired session throws TidEmptyResultException. The refresh
        // here leaves isWebRequest false, so the new token is also validated with
        // requestValidToken.
        refreshToken?.let { token ->
            val codeVerifier = tokenInfo.codeVerifier
            SdkMonitor.d("access_token is expired. -> refreshAuthorizeWithRefreshToken")
            return refreshAuthorizeWithRefreshToken(
                context = context,
                clientId = clientId,
                refreshToken = token,
                codeVerifier = codeVerifier,
                isForked = isForked,
                tidExceptionHandler = tidExceptionHandler,
            )
        } ?: run {
            throw TidEmptyResultException()
        }
    }

    /**
     * Exchanges an authorization code, which the caller places in the builder, at the token
     * endpoint under the CODE grant. That grant requires an id_token and saves the issued tokens.
     */
    internal suspend fun processAuthorizeWithCode(
        context: Context,
        authorizeRequestBuilder: AuthorizeRequestBuilder,
        codeVerifier: String?,
        tidExceptionHandler: TidExceptionHandler,
    ): AuthResult {
        return processAuthorizeWithToken(
            context = context,
            authorizeRequestBuilder = authorizeRequestBuilder,
            codeVerifier = codeVerifier,
            grantType = AuthorizeConstants.GRANT.CODE,
            tidExceptionHandler = tidExceptionHandler,
        )
    }

    // **********************************************************************
    // 회원 서버 연동 사용자 정보 조회
    // **********************************************************************

    /**
     * 유효한 access_token으로 서버에 authorize 요청을 한다.
     */
    internal suspend fun requestWeb2Web(
        context: Context,
        clientId: String,
        tokenInfo: TokenInfo,
        authorizeRequestBuilder: AuthorizeRequestBuilder,
        tidExceptionHandler: TidExceptionHandler,
    ): AuthResult {
        // 액세스 토큰 검증 및 만료 시 자동 갱신
        val tokenResult = checkValidRefreshToken(context, clientId, tokenInfo, tidExceptionHandler)
        // Refresh failures pass through unchanged, and an OK result without an access token
        // becomes NO_TOKEN.
        if (!ErrorResponse.OK(tokenResult)) return tokenResult
        if (!existToken(tokenResult)) return AuthResult(ErrorResponse.Code.NO_TOKEN.errorResponse)

        SdkMonitor.d("access_token is valid -> requestForAccessToken")
        val headers = hashMapOf<String, String>()
        // The header uses the access token from the possibly refreshed result, not from the
        // tokenInfo argument.
        headers["Authorization"] = "Bearer ${tokenResult.tokenInfo?.accessToken}"

        val path = "/oidc/v20/authorize"
        tidExceptionHandler.logTag = path
        tidExceptionHandler.requestBuilder = authorizeRequestBuilder

        // The caller's builder supplies the authorize query parameters, while the bearer token
        // travels only in the header.
        val response = executeRequest(
            context = context,
            path = path,
            method = "GET",
            headers = headers,
            authorizeRequestBuilder = authorizeRequestBuilder,
        )

        return if (response.HTTP_SUCCESS) {
            // On success, the raw response body is returned as the third AuthResult argument with
            // no tokenInfo, so a refreshed token is not handed back here.
            AuthResult(ErrorResponse(ErrorResponse.Code.OK), null, response.response)
        } else {
            AuthResult(response)
        }
    }

    /**
     * 서버에 사용자 정보를 요청한다.
     */
    internal suspend fun requestUserInfo(
        context: Context,
        clientId: String,
        tokenInfo: TokenInfo?,
        tidExceptionHandler: TidExceptionHandler
    ): AuthResult {
        // A null tokenInfo throws. An expired token is refreshed first, but without a validation
        // call, because checkValidRefreshToken sets isWebRequest.
        if (tokenInfo == null) throw TidEmptyResultException()
        val tokenResult = checkValidRefreshToken(context, clientId, tokenInfo, tidExceptionHandler)
        if (!ErrorResponse.OK(tokenResult)) return tokenResult

        // A copy keeps the later edits away from the result returned by checkValidRefreshToken.
        val adoptedTokenInfo = tokenResult.tokenInfo?.copy()
        // A missing or empty access token throws, so adoptedTokenInfo is non-null from here on.
        adoptedTokenInfo?.accessToken.takeIf { !it.isNullOrEmpty() } ?: throw TidEmptyResultException()

        val headers = hashMapOf<String, String>()
        headers["Authorization"] = "Bearer ${adoptedTokenInfo?.accessToken}"
        val path = "/oidc/v20/userinfo/clients/${clientId}"
        val authorizeRequestBuilder = AuthorizeRequestBuilder(clientId).apply {
            this.header = headers
        }
        tidExceptionHandler.logTag = path
        tidExceptionHandler.requestBuilder = authorizeRequestBuilder


        // The POST is sent with no body, and the token travels only in the Authorization header.
        val response = executeRequest(
            context = context,
            path = path,
            method = "POST",
            headers = headers,
        )

        if (!response.HTTP_SUCCESS) return AuthResult(response)

        return response.response.takeIf { it.isNotBlank() }?.let {
            adoptedTokenInfo?.let { tokenInfo ->
                // createDate(millis), expiresIn(sec) 값을 활용하여 남은 시간 계산
                val createDate = getCreateDateMillis(tokenInfo)
                createDate?.let {
                    val elapsedSeconds: Int = getElapsedSeconds(createDate)
                    // expiresIn becomes the remaining seconds; for example, 3600 with 100 seconds
                    // elapsed gives 3500. A null value stays null.
                    val leftTime: Int? = tokenInfo.expiresIn?.minus(elapsedSeconds)
                    tokenInfo.expiresIn = leftTime
                }
                // id_token 제거
                tokenInfo.idToken = null
                // codeVerifier 제거
                tokenInfo.codeVerifier = null
                // 응답 클레임에서 표준 클레임을 제외
                val parsedUserInfo = IdTokenParser.parseIdTokenJson(it).filterKeys { key ->
                    !IdTokenParser.STANDARD_CLAIM_NAMES.contains(key)
                }
                // Only non-standard claims from the response are kept, and they replace userInfo
                // on the copy.
                tokenInfo.userInfo = parsedUserInfo
                    return AuthResult(ErrorResponse(ErrorResponse.Code.OK), tokenInfo)
            }
        } ?: run {
            // A blank body throws TidEmptyResultException.
            throw TidEmptyResultException()
        }
    }

    // **********************************************************************
    // 인증 서버 로그아웃
    // **********************************************************************

    /**
     * 인증 서버에 로그아웃을 한다.
     */
    suspend fun requestLogout(
        context: Context,
        clientId: String,
        callback: AuthLogoutResult,
        tidExceptionHandler: TidExceptionHandler,
    ) {
        // Loading the stored token may throw. runCatching keeps the exception so a decrypt failure
        // can be told apart from an absent token.
        val tokenResult = runCatching {
            TokenMigrator.loadToken(context)
        }
        val decryptFailed = tokenResult.exceptionOrNull() is TidDecryptException
        val storedToken = tokenResult.getOrNull()
        // Local tokens, login state and blockstore are cleared before the server call, so the
        // device counts as logged out even if the server request fails.
        TokenMigrator.clearToken()
        PreferenceUtil.getInstance().setLoginState(LoginType.LOGOUT)
        clearBlockstore(context)
        if (storedToken == null) {
            // The callback gets ERROR_DECRYPT when loading failed with TidDecryptException, and
            // NO_TOKEN otherwise.
            val errorCode = if (decryptFailed) ErrorResponse.Code.ERROR_DECRYPT else ErrorResponse.Code.NO_TOKEN
            val errorResponse = ErrorResponse(errorCode)
            dispatchLogoutResult(callback, errorResponse)
            return
        }

        // The stored access token is sent as it is, even when it may already be expired locally.
        val response = requestExpiredAccessToken(
            context = context,
            clientId = clientId,
            accessToken = storedToken.accessToken,
            tidExceptionHandler = tidExceptionHandler,
        )
        SdkMonitor.d("logout result:$response")

        if (!response.HTTP_SUCCESS) {
            // When the server rejects the access token, logout is retried once with a forced
            // refresh, and any other error goes straight to the callback.
            if (isInvalidAccessToken(response.getErrorResponse())) {
                retryRequestLogout(
                    context = context,
                    clientId = clientId,
                    loginResponse = storedToken,
                    callback = callback,
                    tidExceptionHandler = tidExceptionHandler
                )
            } else {
                val errorResponse = response.getErrorResponse()
                dispatchLogoutResult(callback, errorResponse)
            }
            return
        }
        // A null error tells the callback that logout succeeded.
        dispatchLogoutResult(callback, null)
    }

    // **********************************************************************
    // 토큰 유효성 확인
    // **********************************************************************

    /**
     * 최종 로그인 상태를 유지한다.
     * 1. refresh_token이 없는 경우 예외를 발생시킨다.
     * 2. [tokenInfo]가 유효하지 않은 경우 refresh_token을 통해 token 정보를 갱신을 수행한다.
     */
    private suspend fun checkValidRefreshToken(
        context: Context,
        clientId: String,
        tokenInfo: TokenInfo,
        tidExceptionHandler: TidExceptionHandler,
        isTokenExpiryCheckUnnecessary: Boolean = false
    ): AuthResult {
        // Refreshing here always passes isWebRequest, so the new token is not validated by the
        // server. A missing refresh token throws, even when the refresh is forced.
        if (isTokenExpiryCheckUnnecessary || isExpiredAccessToken(tokenInfo)) {
            val refreshToken = tokenInfo.refreshToken
            refreshToken?.let { token ->
                val codeVerifier = tokenInfo.codeVerifier
                SdkMonitor.d("access_token is expired. -> requestAccessTokenByRefreshToken")
                return refreshAuthorizeWithRefreshToken(
                    context = context,
                    clientId = clientId,
                    refreshToken = token,
                    codeVerifier = codeVerifier,
                    tidExceptionHandler = tidExceptionHandler,
                    isWebRequest = true
                )
            } ?: throw TidEmptyResultException()
        } else {
            // An unexpired token is returned as an OK result without any network call.
            SdkMonitor.d("access_token is not expired.")
            return AuthResult(
                ErrorResponse(ErrorResponse.Code.OK),
                tokenInfo
            )
        }
    }

    /**
     * [authResult]에 access_token이 있는지 확인한다.
     */
    private fun existToken(authResult: AuthResult): Boolean {
        // Only null counts as missing here, so an empty access token string passes.
        return authResult.tokenInfo?.accessToken != null
    }

    // **********************************************************************
    // 사용자 정의 요청 API
    // **********************************************************************

    suspend fun requestResource(
        context: Context,
        clientId: String,
        path: String,
        tokenInfo: TokenInfo?,
        method: String,
        body: String? = null,
        tidExceptionHandler: TidExceptionHandler,
        isTokenExpiryCheckUnnecessary: Boolean = false,
        isTokenRequired: Boolean = false,
        url: String = apiUrl
    ): AuthResult {
        val authorizeRequestBuilder: AuthorizeRequestBuilder

        // With no token, the call fails with NO_TOKEN when a token is required, and otherwise goes
        // out without an access token.
        if (tokenInfo == null) {
            if (isTokenRequired) {
                return AuthResult(ErrorResponse.Code.NO_TOKEN.errorResponse)
            }
            authorizeRequestBuilder = AuthorizeRequestBuilder(clientId)
        } else {
            // isTokenExpiryCheckUnnecessary forces a refresh even when the token has not expired
            // locally.
            val tokenResult = checkValidRefreshToken(context, clientId, tokenInfo, tidExceptionHandler, isTokenExpiryCheckUnnecessary)
            if (ErrorResponse.OK(tokenResult) && existToken(tokenResult)) {
                authorizeRequestBuilder = AuthorizeRequestBuilder(clientId).apply {
                    setAccessToken(tokenResult.tokenInfo?.accessToken)
                }
            } else if (isTokenRequired) {
                return tokenResult
            } else {
                // When the refresh fails and no token is required, the request is still sent
                // without an access token.
                authorizeRequestBuilder = AuthorizeRequestBuilder(clientId)
            }
        }

        SdkMonitor.d("access_token is valid -> executeRequestForJson")

        tidExceptionHandler.logTag = path
        tidExceptionHandler.requestBuilder = authorizeRequestBuilder

        // The access token, when there is one, is carried by the builder rather than by the header
        // map.
        val response = executeRequestForJson(
            context = context,
            path = path,
            method = method,
            body = body,
            authorizeRequestBuilder = authorizeRequestBuilder,
            url = url
        )

        if (!response.HTTP_SUCCESS) {
            val authResult = AuthResult(response)
            val errorResponse = authResult.errorResponse
            // This retries once: the recursive call forces a refresh and requires a token, and
            // because it passes isTokenExpiryCheckUnnecessary as true, it cannot recurse again.
            if (isInvalidAccessToken(errorResponse) && !isTokenExpiryCheckUnnecessary) {
                return requestResource(
                    context = context,
                    clientId = clientId,
                    path = path,
                    tokenInfo = tokenInfo,
                    method = method,
                    body = body,
                    tidExceptionHandler = tidExceptionHandler,
                    isTokenExpiryCheckUnnecessary = true,
                    isTokenRequired = true,
                    url = url
                )
            }
            return authResult
        }

        // The body is parsed as a generic map. A blank or malformed body gives null, and the
        // result is still OK.
        val tokenInfo = response.let {
            if (it.response.isNotBlank()) {
                runCatching {
                    Gson().fromJson<Map<String, Any?>>(it.response, object : TypeToken<Map<String, Any?>>() {}.type)
                }.getOrNull()
            } else {
                null
            }
        }

        // The parsed map is passed as the fourth AuthResult argument, with no tokenInfo.
        return AuthResult(ErrorResponse(ErrorResponse.Code.OK), null, null, tokenInfo)
    }

    /**
     * [tokenInfo]를 저장한다.
     */
    private fun insertAccessToken(context: Context, tokenInfo: TokenInfo, codeVerifier: String?) {
        val accessToken = tokenInfo.accessToken
        val refreshToken = tokenInfo.refreshToken
        // Tokens are saved only when both the access and refresh tokens are non-blank, and
        // otherwise the method returns quietly.
        if (accessToken.isNullOrBlank() || refreshToken.isNullOrBlank()) {
            return
        }
        TokenMigrator.saveToken(context ,tokenInfo, codeVerifier)
    }

    /**
     * [accessToken] 만료 여부를 확인한다.
     */
    internal fun isExpiredAccessToken(tokenInfo: TokenInfo): Boolean {
        // A token with no creation time, or no expiresIn, counts as expired, so the caller
        // refreshes it.
        getCreateDateMillis(tokenInfo)?.let { createDate ->
            // 만료시간
            val expiryDate = tokenInfo.expiresIn ?: return true
            val elapsedSeconds: Long = (System.currentTimeMillis() - createDate) / 1000
            // Whole seconds are compared strictly, so with expiresIn 3600 the token is still valid
            // at 3600 elapsed seconds and expired at 3601.
            if (elapsedSeconds > expiryDate) { // 갱신된 이후로 얼마나 지났는지 확인
                return true;
            }
        } ?: run {
            return true;
        }
        return false
    }
}
