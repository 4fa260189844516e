package com.skt.tid

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import androidx.annotation.Keep
import com.skt.tid.constants.AuthorizeConstants
import com.skt.tid.constants.LoginType
import com.skt.tid.core.AuthService
import com.skt.tid.core.LoginResultHandler
import com.skt.tid.exception.TidExceptionHandler
import com.skt.tid.ivi.LoginFlowHelper
import com.skt.tid.log.TidAppEvents
import com.skt.tid.model.TokenMigrator
import com.skt.tid.model.TokenPreferences
import com.skt.tid.network.AuthRepository
import com.skt.tid.network.JwtDecoder
import com.skt.tid.network.RequestExecutor
import com.skt.tid.network.ResourceLauncher
import com.skt.tid.network.request.LoginRequestData
import com.skt.tid.network.response.AuthResult
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.TidUserInfo
import com.skt.tid.utils.CallbackDelegate
import com.skt.tid.utils.Debug
import com.skt.tid.utils.DeviceInfo
import com.skt.tid.utils.DeviceInfoGenerator
import com.skt.tid.utils.PKCEHelper
import com.skt.tid.utils.PreferenceUtil
import com.skt.tid.utils.TokenRefreshDelegate
import com.skt.tid.utils.getAppHashKey
import com.skt.tid.utils.extension.buildRedirectUri
import com.skt.tid.view.AuthFailResult
import com.skt.tid.view.AuthInfoResult
import com.skt.tid.view.AuthLogoutResult
import com.skt.tid.view.IEventLogResult
import com.skt.tid.view.ILoginResult
import com.skt.tid.view.ResourceResult
import com.skt.tid.view.TidLoginConfirmActivity
import com.skt.tid.view.TokenInfoResult
import com.skt.tid.view.UserInfoResult
import com.skt.tid.view.WebResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class TidAuthLib private constructor() {
  ///SDK
  private var _clientId: String = ""
  val clientId: String
    get() {
      val cachedId = _clientId
      if (cachedId.isNotEmpty()) return cachedId
      // Before any context is set, returns "" without caching, so a later access can still pick up
      // the stored id.
      val util = _mContext?.let { PreferenceUtil.newInstance(it) } ?: return ""
      val newId = util.clientId
      // Skip caching if value is null, so next access retries the lookup
      if (newId == null) return ""
      _clientId = newId
      return newId
    }
  internal var deviceInfo: DeviceInfo? = null
  internal val deviceId: String?
    get() = deviceInfo?.deviceID
  internal val appVersion: String?
    get() = runCatching { _mContext?.let { it.packageManager.getPackageInfo(it.packageName, 0).versionName } }.getOrNull()
  val hashKey: String?
    get() = _mContext?.let { getAppHashKey(it.packageName, it.packageManager) }

  internal var mCachedIdToken: String? = null
  internal var mIsCompleted = true

  /**
   * Seconds in, milliseconds stored, clamped to MIN_TIMEOUT..MAX_TIMEOUT: 0.5 becomes 500 and is
   * raised to 3000; 15 becomes 15000 and is cut to 10000. The getter then reads back 3.0 or 10.0,
   * not the value set.
   */
  var requestTimeout: Float
    get() = RequestExecutor.timeoutMillis / 1000f
    set(value) { RequestExecutor.timeoutMillis = (value * 1000).toInt().coerceIn(MIN_TIMEOUT, MAX_TIMEOUT) }

  // Coroutine scopes
  internal val sdkJob = SupervisorJob()
  internal val scopeIO = CoroutineScope(Dispatchers.IO + sdkJob)
  internal val scopeMain = CoroutineScope(Dispatchers.Main + sdkJob)

  // Extension modules (lazy)
  internal val iviExtension by lazy { LoginFlowHelper(this) }
  /**
   * Created on first use per instance, so the new instance from each initSDK gets its own
   * delegates.
   */
  internal val httpRequest by lazy { ResourceLauncher(this) }
  internal val tokenRefreshDelegate by lazy { TokenRefreshDelegate(this) }
  internal val coreDelegate by lazy { AuthService(this) }
  internal val callbackDelegate by lazy { CallbackDelegate(this) }

  companion object {
    @SuppressLint("StaticFieldLeak")
    internal var _mContext: Context? = null
    @SuppressLint("StaticFieldLeak")
    private var _tidAuthLib: TidAuthLib? = null
    var _isIviSdk = false
      private set

    /** Set at init. `true` disables App-to-App login. */
    internal var isProvider = false
      private set

    /**
     * Test overrides from initSDK stay in place for the whole process; a later init without the
     * key does not restore the Build value. isProvider behaves the same way.
     */
    internal var osVersion: String = Build.VERSION.RELEASE
      private set
    internal var modelName: String = Build.MODEL
      private set

    // Timeout bounds (millis). Min/max applied to the public `requestTimeout` setter.
    private const val MIN_TIMEOUT = 3000
    private const val MAX_TIMEOUT = 10000

    internal const val IS_INVALID_ACCESS_TOKEN = "error=4014"

    // Keys recognised by `initSDK(options = ...)`. Other keys are ignored.
    private const val TEST_OS_VERSION = "test_os_version"
    private const val TEST_MODEL_NAME = "test_model_name"
    private const val IS_PROVIDER = "is_provider"
    private const val IS_IVI_SDK = "is_ivi_sdk"

    /** Verify the SDK API variant matches the caller API. Returns false on mismatch. */
    private fun checkSdkApiAvailable(isIvi: Boolean): Boolean {
      // Mobile entry points fail with ERROR_ACCESS_DENIED on an SDK initialized as IVI, and IVI
      // entry points fail on a mobile one.
      return isIvi == _isIviSdk
    }

    /** Whether the login may go through App-to-App login. */
    private fun isAppToAppLoginPossible(): Boolean {
      val hasConnectTvApp: Boolean? = false
      if (hasConnectTvApp == false) return false
      if (isProvider) return false
      return true
    }

    /** Initialize with a clientId. Delegates to [initSDK](context, clientId, eventLogResult = null, options = null). */
    @Keep
    @JvmStatic
    fun initSDK(context: Context, clientId: String?) {
      initSDK(context, clientId, null, null)
    }

    /** Initialize with a clientId plus an event-log callback. Delegates to [initSDK](context, clientId, eventLogResult, options = null). */
    @Keep
    @JvmStatic
    fun initSDK(context: Context, clientId: String?, eventLogResult: IEventLogResult?) {
      initSDK(context, clientId, eventLogResult, null)
    }

    /**
     * Initialize the SDK with a clientId, optional test/flag overrides, and an event-log callback.
     *
     * The clientId is stored in preferences and cached on the new instance; the [options] map
     * sets SDK-internal flags.
     *
     * Recognised option keys:
     * - `"is_ivi_sdk"` - `true` selects the IVI variant; when absent the stored value is used.
     * - `"is_provider"` - `true` disables App-to-App login.
     * - `"test_os_version"` - substitutes the OS version for testing.
     * - `"test_model_name"` - substitutes the device model name for testing.
     *
     * @param context         host application context
     * @param clientId        client id of the app
     * @param eventLogResult  optional listener for SDK event logs
     * @param options         optional flags/test values; see the keys above
     */
    @Keep
    @JvmStatic
    fun initSDK(context: Context, clientId: String?, eventLogResult: IEventLogResult?, options: Map<String, Any?>?) {
      // Every call builds a new instance. Fields of the previous one, such as mCachedIdToken and
      // mIsCompleted, are not copied over.
      _tidAuthLib = TidAuthLib()
      _mContext = context.applicationContext
      val prefs = PreferenceUtil.newInstance(context)
      prefs.clientId = clientId

      (options?.get(TEST_OS_VERSION))?.let { osVersion = it.toString() }
      (options?.get(TEST_MODEL_NAME))?.let { modelName = it.toString() }
      (options?.get(IS_PROVIDER))?.let { isProvider = it == true }
      (options?.get(IS_IVI_SDK))?.let {
        // Only a Boolean true counts; a string "true" or any other value gives false. The result
        // is persisted, so later inits without this key reuse it.
        _isIviSdk = it == true
        prefs.setIvi(_isIviSdk)
      } ?: run {
        // Runs only when the key is absent or maps to null; the let block above returns Unit, so a
        // present value never reaches here.
        _isIviSdk = prefs.isIvi()
      }

      _tidAuthLib!!.deviceInfo = DeviceInfoGenerator.generate(context)

      // If the caller supplied a clientId, use it. Otherwise the `clientId`
      // getter falls back to SharedPreferences on first access.
      clientId?.let { _tidAuthLib!!._clientId = it }

      _tidAuthLib!!.callbackDelegate.setEventLogCallback(eventLogResult);

      // Send pending event logs silently
      TidAppEvents(context).sendLogSilently()

      // Create the token store once and migrate stored tokens into it
      if (TokenPreferences.instance == null) {
        // Double-checked so that repeated initSDK calls, including the restores from preferences
        // elsewhere in this class, create the store and run the migration once per process.
        synchronized(TokenMigrator) {
          if (TokenPreferences.instance == null) {
            val store = TokenPreferences(context.applicationContext)
            TokenPreferences.instance = store
            TokenMigrator.migrate(store, context.applicationContext)
          }
        }
      }

      Debug.d("TID_AUTH_VERSION_CODE:53, TID_AUTH_VERSION_NAME:2.9.1-beta1")
    }

    /** Store the [context]'s application context and return the instance created by [initSDK], or a new one if there is none. */
    @Keep
    @JvmStatic
    fun getInstance(context: Context): TidAuthLib {
      // Force application context to prevent Activity leaks
      _mContext = context.applicationContext

      // With no prior initSDK this returns a fresh instance that is not stored, so each such call
      // yields a different object. The context is still stored, so getContext succeeds afterwards.
      return _tidAuthLib ?: TidAuthLib()
    }

    /** Return the [TidAuthLibExt] view of the instance. */
    @Keep
    @JvmStatic
    fun getExtInstance(context: Context): TidAuthLibExt = IviTidAuthLibExt(getInstance(context))

    /** Current SDK version name. */
    @Keep
    @JvmStatic
    fun getVersion(): String = "2.9.1-beta1"

    /** Current SDK version code. */
    @Keep
    @JvmStatic
    fun getVersionCode(): String = "53"
  }

  /** Override the SDK's backend endpoint. */
  fun setServer(server: AuthRepository.SERVER) {
    val hostUrl = server.hostUrl
    // Persisted so that logout and checkPreCondition can restore the host after the process
    // restarts without initSDK.
    PreferenceUtil.getInstance().setHostUrl(hostUrl)
    AuthRepository.apiUrl = hostUrl
    TidAppEvents.setServer(hostUrl)
  }

  /** Toggle verbose SDK logging. */
  fun setEnableLog(isDebug: Boolean) {
    Debug.isEnableLog = isDebug
  }

  /** Provider-app entry: open the provider-link confirm screen for [url]. */
  fun processProviderLink(url: String, userAccessToken: String?) {
    val ctx = getContext() ?: return
    ctx.startActivity(
      Intent(ctx, TidLoginConfirmActivity::class.java).apply {
        putExtra("requestUrl", url)
        putExtra("access_token", userAccessToken)
        // Required because the stored context may be the application context, and starting an
        // Activity from outside an Activity needs a new task.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
    )
  }

  internal fun appToAppLogin(requestUrl: String, callback: ResourceResult) = coreDelegate.requestResource(requestUrl, callback)

  /** Start the interactive OAuth login flow. */
  fun login(
    params: Map<String, String>? = null,
    callback: AuthInfoResult
  ) {
    val context = getContext(callback) ?: return
    // Order matters: checkPreCondition marks a job as running, so the context and API-variant
    // checks run first and a failure there leaves mIsCompleted untouched.
    if (!isMobileApiAvailable(callback) || !checkPreCondition(context, callback)) return
    val isApp2AppLogin = isAppToAppLoginPossible()
    login(params, isApp2AppLogin, callback)
  }

  internal fun login(
    params: Map<String, String>? = null,
    isAppToAppLoginPossible: Boolean,
    callback: AuthInfoResult
  ) {
    val core = coreDelegate
    val context = getContext(callback) ?: return
    val handler = core.createExceptionHandler(context, "login", callback)
    val requestData = LoginRequestData(context.buildRedirectUri("")).apply {
      codeVerifier = PKCEHelper.getCodeVerifier()
    }
    // App-to-App login is shown in a WebView, otherwise the native view is used
    val display = if (isAppToAppLoginPossible) AuthorizeConstants.DISPLAY.WEBVIEW else AuthorizeConstants.DISPLAY.NATIVEVIEW
    core.startLogin(context, requestData, params, display, callback, handler, isAppToAppLoginPossible, Dispatchers.Main)
  }

  /** Start the sign-up flow (T-ID join). */
  fun join(
    params: Map<String, String>? = null,
    callback: AuthInfoResult
  ) {
    val context = getContext(callback) ?: return
    if (!isMobileApiAvailable(callback) || !checkPreCondition(context, callback)) return
    val core = coreDelegate
    val requestData = LoginRequestData(context.buildRedirectUri("")).apply {
      codeVerifier = PKCEHelper.getCodeVerifier()
    }
    val handler = core.createExceptionHandler(context, "join", callback)
    val dispatcher = Dispatchers.Main
    core.bindCustomTab(context)
    // Warm up the custom tab with the API host when a custom tab browser is available
    if (core.customTab?.browserPackage?.value != null) {
      val apiUrl = AuthRepository.apiUrl
      core.pendingApiRequest = scopeIO.async { core.warmUp(apiUrl) }
    }
    // Registered before the request is launched, so a result coming back through the custom tab
    // already has a handler.
    callbackDelegate.setCustomTabCallback(LoginType.ID_PWD_LOGIN, LoginResultHandler(core, context, requestData, callback))
    scopeIO.launch(handler.createCoroutineContext(null)) {
      core.requestJoin(context, requestData, params, handler, dispatcher)
    }
  }

  /** Open the TID Biz page of the given [type]. */
  fun tidBiz(
    type: String,
    callback: WebResult
  ) {
    val context = getContext(callback) ?: return
    if (!isMobileApiAvailable(callback) || !checkPreCondition(context, callback)) return
    val core = coreDelegate
    val requestData = LoginRequestData(context.buildRedirectUri("")).apply {
      codeVerifier = PKCEHelper.getCodeVerifier()
    }
    val handler = core.createExceptionHandler(context, "tidBiz", callback)
    val dispatcher = Dispatchers.Main
    core.bindCustomTab(context)
    // Warm up the custom tab with the API host when a custom tab browser is available
    if (core.customTab?.browserPackage?.value != null) {
      val apiUrl = AuthRepository.apiUrl
      core.pendingApiRequest = scopeIO.async { core.warmUp(apiUrl) }
    }
    callbackDelegate.setCustomTabCallback(LoginType.TID_BIZ, LoginResultHandler(core, context, requestData, callback))
    scopeIO.launch(handler.createCoroutineContext(null)) {
      core.requestTidBiz(context, requestData, type, handler, dispatcher)
    }
  }

  /** Read the user's ID-token claims. Uses the cached ID token's claims when any are left; otherwise requests them. */
  fun userInfo(callback: UserInfoResult) {
    // No checkPreCondition here, so this neither blocks on nor marks a running job.
    val context = getContext(callback) ?: return
    if (!isMobileApiAvailable(callback)) return
    mCachedIdToken?.let { idToken ->
      val idTokenClaim = JwtDecoder.decodePayload(idToken).let { payload ->
        val payloadString = String(payload, Charsets.UTF_8)
        JwtDecoder.parseIdTokenClaims(payloadString)
      }
      val claimsLeft = hashSetOf<String>().apply {
        addAll(JwtDecoder.claimNames)
      }
      // Drops every claim listed in JwtDecoder.claimNames. For example, if that set holds "a" and
      // "b" and the token carries a, b, c = null and d = "x", only c and d stay.
      idTokenClaim.keys.removeAll(claimsLeft)

      // A non-empty remainder answers without a request. Null values are dropped afterwards, so a
      // remainder holding only null values yields an empty map rather than a network call.
      if (idTokenClaim.isNotEmpty()) {
        callback.onResponse(TidUserInfo(userInfo = idTokenClaim.asSequence().mapNotNull { (key, value) ->
          value?.let { key to it }
        }.toMap()))
        return
      }
    }
    val handler = coreDelegate.createExceptionHandler(context, "userInfo", callback)
    scopeIO.launch(handler.createCoroutineContext(null)) {
      coreDelegate.fetchUserInfo(context, callback, handler)
    }
  }

  /** Get the access token info through the token refresh delegate. */
  fun accessTokenInfo(callback: TokenInfoResult) {
    val context = getContext(callback) ?: return
    if (!isMobileApiAvailable(callback) || !checkPreCondition(context, callback)) return
    tokenRefreshDelegate.refreshToken(context, callback, true)
  }

  /** Validate an access token against the backend. Reports NO_TOKEN when the token is missing. */
  internal fun checkTokenValidation(
    context: Context,
    accessToken: String?,
    callback: WebResult
  ) {
    val core = coreDelegate
    if (!accessToken.isNullOrEmpty()) {
      val handler = core.createExceptionHandler(context, "checkTokenValidation", callback)
      scopeIO.launch(handler.createCoroutineContext(null)) {
        core.validateToken(context, accessToken, callback)
      }
    } else {
      // An empty string is treated the same as null.
      callback.onResponse(error = ErrorResponse.Code.NO_TOKEN.errorResponse)
    }
  }

  ///AuthLogout
  @Deprecated(
    message = "Please use logout(callback: AuthLogoutResult) instead.",
    replaceWith = ReplaceWith("logout(callback)"),
    level = DeprecationLevel.WARNING
  )
  fun logout(): Boolean {
    // false only when no client id is cached or stored. true means the logout was started; its
    // outcome goes to LogoutResultLogger, not to the caller.
    if (clientId.isEmpty()) return false
    logout(LogoutResultLogger())
    return true
  }

  /** Sign the user out and resolve the callback. */
  fun logout(callback: AuthLogoutResult) {
    val context = getContext(callback) ?: return
    if (!isMobileApiAvailable(callback)) return
    // Restore the client id and host from preferences when the SDK was not initialized
    if (clientId.isEmpty()) {
      val savedClientId = PreferenceUtil.newInstance(context).clientId
      // The host URL is read only when a client id was saved; both must be present.
      val savedHostUrl = savedClientId?.let { PreferenceUtil.getInstance().getHostUrl() }
      if (savedClientId == null || savedHostUrl == null) {
        callback.onResponse(ErrorResponse.Code.NO_CLIENT_ID.errorResponse)
        return
      }
      // No options are passed, so the IVI flag is taken from preferences. This also replaces the
      // singleton, while this call keeps going on the current instance.
      initSDK(context, savedClientId)
      AuthRepository.apiUrl = savedHostUrl
      TidAppEvents.setServer(savedHostUrl)
    }
    val handler = coreDelegate.createExceptionHandler(context, "logout", callback)
    scopeIO.launch(handler.createCoroutineContext(null)) {
      coreDelegate.runLogout(context, callback, handler)
    }
  }

  /** Open the service web page for [serviceType]. Forwards optional [queries]. */
  fun serviceWeb(
    serviceType: String,
    queries: Map<String, String>? = null,
    callback: WebResult
  ) {
    val context = getContext(callback) ?: return
    if (!isMobileApiAvailable(callback) || !checkPreCondition(context, callback)) return
    // The service type is part of the handler's context name, so failures can be told apart per
    // service.
    val handler = coreDelegate.createExceptionHandler(context, "serviceWeb/$serviceType", callback)
    scopeIO.launch(handler.createCoroutineContext(null)) {
      coreDelegate.runWebService(context, serviceType, queries, callback)
    }
  }

  /** Send a GET request to [path]. */
  fun requestGet(path: String, queries: Map<String, String>? = null, callback: ResourceResult) {
    val context = getContext(callback) ?: return
    if (!isMobileApiAvailable(callback)) return
    httpRequest.launchForResource(context, callback, ResourceLauncher.appendQueryParams(path, queries), "GET", null)
  }

  /** Send a POST request with a JSON body to [path] on [serverUrl]. */
  fun requestPost(path: String, queries: Map<String, String>? = null, jsonBody: String?, callback: ResourceResult, serverUrl: String = AuthRepository.apiUrl) {
    val context = getContext(callback) ?: return
    if (!isMobileApiAvailable(callback)) return
    httpRequest.launchForResource(context, callback, ResourceLauncher.appendQueryParams(path, queries), "POST", jsonBody, serverUrl)
  }

  /** Send a PUT request with a JSON body to [path]. */
  fun requestPut(path: String, queries: Map<String, String>? = null, jsonBody: String?, callback: ResourceResult) {
    val context = getContext(callback) ?: return
    if (!isMobileApiAvailable(callback)) return
    httpRequest.launchForResource(context, callback, ResourceLauncher.appendQueryParams(path, queries), "PUT", jsonBody)
  }

  /** Send a DELETE request to [path]. */
  fun requestDelete(path: String, queries: Map<String, String>? = null, callback: ResourceResult) {
    val context = getContext(callback) ?: return
    if (!isMobileApiAvailable(callback)) return
    httpRequest.launchForResource(context, callback, ResourceLauncher.appendQueryParams(path, queries), "DELETE", null)
  }

  /**
   * Whether a non-blank access token is stored locally.
   *
   * Returns false (without throwing) if the SDK has no context or the stored token
   * cannot be read.
   */
  fun hasToken(): Boolean {
    val ctx = _mContext ?: return false
    // Any exception while loading counts as no token, as does a blank one.
    return runCatching {
      TokenMigrator.loadToken(ctx)?.accessToken?.isNotBlank() == true
    }.getOrDefault(false)
  }

  /** Register a click-log listener at runtime. Only takes effect when the host app is debuggable. */
  fun setClickLogInterface(clickLogInterface: IEventLogResult) {
    val ctx = _mContext ?: return
    // In a non-debuggable build the listener is dropped silently.
    val isDebug = (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    if (!isDebug) return
    callbackDelegate.setClickLogCallback(clickLogInterface)
  }

  internal fun finishJob() = coreDelegate.resetState()

  /**
   * Only one flow at a time. The first caller flips mIsCompleted to false, and any later caller
   * gets ERROR_PREVIOUS until something sets it back. Pass checkPreviousJob = false to skip that
   * check.
   */
  internal fun checkPreCondition(context: Context, callback: AuthFailResult, checkPreviousJob: Boolean = true): Boolean {
    if (checkPreviousJob) {
      val core = coreDelegate
      if (!mIsCompleted) {
        core.notifyFailure(ErrorResponse.Code.ERROR_PREVIOUS.errorResponse, callback)
        return false
      }
      mIsCompleted = false
    }
    // Restore the client id and host from preferences when the SDK was not initialized
    val noClientId = if (clientId.isEmpty()) {
      val savedClientId = PreferenceUtil.newInstance(context).clientId
      val savedHostUrl = savedClientId?.let { PreferenceUtil.getInstance().getHostUrl() }
      if (savedClientId == null || savedHostUrl == null) {
        true
      } else {
        initSDK(context, savedClientId)
        AuthRepository.apiUrl = savedHostUrl
        TidAppEvents.setServer(savedHostUrl)
        false
      }
    } else {
      false
    }
    if (noClientId) {
      // Releases the flow taken above, so a later call after initSDK is not refused.
      if (checkPreviousJob) mIsCompleted = true
      callback.onFailure(ErrorResponse.Code.NO_CLIENT_ID.errorResponse)
      return false
    }
    // Clears callbacks left by an earlier flow before the new one registers its own.
    callbackDelegate.clearCallbacks()
    return true
  }

  internal fun getContext(callback: AuthFailResult? = null): Context? {
    val ctx = _mContext
    // Reports ERROR_NOT_INITIALIZED and still returns null; callers must stop on null.
    if (ctx == null) callback?.onFailure(ErrorResponse.Code.ERROR_NOT_INITIALIZED.errorResponse)
    return ctx
  }

  internal fun isInitializationFailed(context: Context): Boolean {
    if (_clientId.isEmpty()) {
      // Restore the client id and host from preferences
      val savedClientId = PreferenceUtil.newInstance(context).clientId
      val savedHostUrl = savedClientId?.let { PreferenceUtil.getInstance().getHostUrl() }
      if (savedClientId == null || savedHostUrl == null) return true
      initSDK(context, savedClientId)
      AuthRepository.apiUrl = savedHostUrl
      TidAppEvents.setServer(savedHostUrl)
    }
    return false
  }

  internal fun isIviApiAvailable(callback: AuthFailResult?): Boolean = checkSdkApiAvailable(true).also { if (!it) callback?.onFailure(ErrorResponse.Code.ERROR_ACCESS_DENIED.errorResponse) }

  internal fun isMobileApiAvailable(callback: AuthFailResult?): Boolean = checkSdkApiAvailable(false).also { if (!it) callback?.onFailure(ErrorResponse.Code.ERROR_ACCESS_DENIED.errorResponse) }

  internal fun sendFailResult(errorResponse: ErrorResponse? = null, callback: AuthFailResult) = coreDelegate.notifyFailure(errorResponse, callback)

  internal suspend fun sendResult(authResult: AuthResult, callback: AuthFailResult, finishJob: Boolean = true, isForked: Boolean = false, context: CoroutineContext = Dispatchers.Main) {
    val core = coreDelegate
    // The state reset happens on the calling thread before the callback is dispatched, so it is
    // already done when the callback runs.
    if (finishJob) core.resetState()
    withContext(context) {
      core.notifySuccess(authResult, callback, isForked)
    }
  }

  internal fun loadWebView(context: Context, path: String, callback: ILoginResult) {
    val core = coreDelegate
    val handler = core.createExceptionHandler(context, "loadWebView", callback)
    scopeIO.launch(handler.createCoroutineContext(null)) {
      core.loadInWebView(context, callback, path)
    }
  }

  internal fun getTidExceptionHandler(context: Context, contextName: String, callback: AuthFailResult): TidExceptionHandler = TidExceptionHandler(context, callback, contextName, this::sendFailResult)
}
