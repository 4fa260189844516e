/*
 * Builds error reports, stores them through ErrorLogManager and uploads the stored logs in the
 * background, one batch at a time. sendErrorList turns an ErrorList into a string, inserts it,
 * then calls sendLogSilently. That call starts a job only when the companion's shared senderLogJob
 * is empty, checked under a lock on the companion, so all instances share one running upload. The
 * job reads the stored logs and passes them to transferLogsToServer, whose callback clears the job
 * and, on result code 1, starts another round. The stat domain is taken from the host text, either
 * at construction or through setServer.
 */
package com.skt.tid.common

import android.content.Context
import com.skt.tid.common.callback.ResultCallback
import com.skt.tid.common.data.ConvertData
import com.skt.tid.common.data.DeviceInfo
import com.skt.tid.common.data.Error
import com.skt.tid.common.data.ErrorList
import com.skt.tid.common.data.Optional
import com.skt.tid.common.data.SdkInfo
import com.skt.tid.common.data.VersionInfo
import com.skt.tid.common.network.LoggerTransferTask
import com.skt.tid.common.repository.ErrorLogManager
import com.skt.tid.common.utils.LogLevel
import com.skt.tid.common.utils.Logger
import com.skt.tid.common.utils.getDefaultWebViewVersion
import com.skt.tid.common.utils.getDeviceModel
import com.skt.tid.common.utils.getErrorContent
import com.skt.tid.common.utils.getPackageVersion
import com.skt.tid.common.utils.isNetworkConnected
import com.skt.tid.common.utils.toErrorString
import kotlin.collections.emptyList
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TidAppEvents(
    private val context: Context,
    private var host: String? = null
) {

    /**
     * Created on the first transfer and reused for every later batch of this instance.
     */
    private var loggerTransferTask: LoggerTransferTask? = null

    @JvmField
    val errorLogManager = ErrorLogManager(context)

    /**
     * Runs only when a host is given to the constructor; a later setHost does not recompute
     * statDomain.
     */
    init {
        if (host != null) {
            statDomain = getStatDomain()
            Logger.log(LogLevel.DEBUG, TAG, "init statDomain:${statDomain.domainName}")
        }
    }

    /**
     * Case-sensitive substring match, with "dev" checked first, so a host containing both "dev"
     * and "stg" gives DEV; "stg" or "qa" give STG and anything else gives PROD.
     */
    private fun getStatDomain(): StatDomain {
        val tHost = host
        if (tHost != null && tHost.contains(DEV)) {
            return StatDomain.DEV
        } else if ((tHost != null && tHost.contains(STG)) || (host != null && tHost != null && tHost.contains(QA)) ) {
            return StatDomain.STG
        }
        return StatDomain.PROD
    }

    fun getHost(): String? {
        return host
    }

    fun setHost(host: String?) {
        this.host = host
    }

    /**
     * Clearing the shared reference is what lets the next sendLogSilently call start a new job; it
     * is called both from the upload callback and from inside the job when nothing is stored.
     */
    internal fun destroySenderJob() {
        senderLogJob?.cancel()
        senderLogJob = null
    }

    internal fun transferLogsToServer(errorList: ConvertData) {
        val errorString = errorList.toErrorString()
        if (errorString != null) {
            Logger.log(LogLevel.DEBUG, TAG, "errorString length:${errorString.length}")
            // The job is cleared before retrying, since sendLogSilently returns early while a job
            // is still referenced; rounds go on until code 1 stops coming back or no logs remain.
            val resultCallback = ResultCallback { resultCode ->
                destroySenderJob()
                if (resultCode == 1) {
                    Logger.log(LogLevel.DEBUG, TAG, "selected logs have been deleted. Retry send remain logs.")
                    sendLogSilently()
                } else {
                    Logger.log(LogLevel.DEBUG, TAG, "send fail")
                }
            }
            // Carries this instance and the sent batch along with resultCallback into the
            // transfer.
            val tidLogTransferCallback = LogTransferCallback(this, errorList, resultCallback)
            if (loggerTransferTask == null) {
                loggerTransferTask = LoggerTransferTask(context)
            }
            loggerTransferTask?.let {
                // When offline, nothing is sent; deleteErrorLogsByList is given an empty list and
                // the same callback, so its result code decides whether another round runs.
                if (it.context.isNetworkConnected()) {
                    it.scope.launch { it.send(errorString, tidLogTransferCallback) }
                } else {
                    errorLogManager.deleteErrorLogsByList(emptyList(), resultCallback)
                }
            }
        }
    }

    /**
     * A null list is ignored, and nothing is stored when the list converts to a null string.
     */
    fun sendErrorList(errorList: ErrorList?) {
        if (errorList != null) {
            try {
                errorList.toErrorString()?.let {
                    // Insert and send run in order on one IO coroutine, so the new entry is
                    // already stored when the next round reads the logs.
                    CoroutineScope(Dispatchers.IO).launch {
                        errorLogManager.insertErrorLog(it)
                        sendLogSilently()
                    }
                }
            } catch (e: Exception) {
                // Only catches failures in conversion or launching; errors thrown inside the
                // coroutine are not seen here.
                Logger.log(LogLevel.ERROR, TAG, e.message)
            }
        }
    }

    /**
     * Locks on the companion object, which also owns senderLogJob, so checking and setting the job
     * is one step across all instances.
     */
    fun sendLogSilently(): Unit = synchronized(TidAppEvents) {
        try {
            if (senderLogJob != null) {
                Logger.log(LogLevel.DEBUG, TAG, "senderLogJob is Running")
                return
            }
            // Stored before it starts, so a job that ends at once clears its own reference.
            senderLogJob =
                CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
                    // A null result means nothing is stored; the job then clears itself so a later
                    // call can start again.
                    val errorLogs = errorLogManager.getErrorLogs()
                    if (errorLogs != null) {
                        transferLogsToServer(errorLogs)
                    } else {
                        destroySenderJob()
                    }
                }
            senderLogJob?.start()
        } catch (e: Exception) {
            Logger.log(LogLevel.ERROR, TAG, e.message)
        }
    }

    companion object {

        private const val TAG = "_SSOCommon_"
        private const val DEV = "dev"
        private const val QA = "qa"
        private const val STG = "stg"

        /**
         * Static, so one upload job exists per process, not per instance.
         */
        private var senderLogJob: Job? = null

        /**
         * Shared by all instances; whichever of init or setServer runs last decides the value.
         */
        var statDomain: StatDomain = StatDomain.PROD

        @JvmStatic
        fun setLogEnable(enable: Boolean) {
            Logger.logEnable = enable
        }

        /**
         * Applies the same matching rule as getStatDomain to the given text, but does not change
         * any instance's host.
         */
        fun setServer(host: String) {
            statDomain = if (host.contains(DEV)) {
                StatDomain.DEV
            } else if (host.contains(STG) || host.contains(QA)) {
                StatDomain.STG
            } else {
                StatDomain.PROD
            }
            Logger.log(LogLevel.DEBUG, TAG, "setServer statDomain:${statDomain.domainName}")
        }
    }

    /**
     * Collects report fields through chained setters; build then puts them into an ErrorList, with
     * code and subCode always required.
     */
    class Builder(val context: Context,
                            val code: String,
                            private val subCode: String) {

        private var sdkVersion = ""
        private var deviceId = ""
        private var clientId = ""
        private var clientName = ""
        private var isChnlLogin = false
        private var isRealName = false

        private var browserPkgName = ""
        private var inAppBrowserVer = ""

        /**
         * Passed to getErrorContent as its limit when a throwable is set.
         */
        private val limitLevel = 5
        private var throwable: Throwable? = null

        private var loginId: String? = null
        private var requestURI: String? = null
        private var fidoDeviceId: String? = null
        private var accessTokens: String? = null
        private var requestData: String? = null

        /**
         * Rejects null, blank text and the word "null" in any case; the word check runs before
         * trimming, so "NULL" is rejected but " null" passes.
         */
        private fun isValid(value: String?) : Boolean {
            return value != null && !value.equals("null", ignoreCase = true) && value.trim().isNotEmpty()
        }

        fun sdkVersion(sdkVersion: String): Builder {
            this.sdkVersion = sdkVersion
            return this
        }

        fun deviceId(deviceId: String): Builder {
            this.deviceId = deviceId
            return this
        }

        /**
         * Invalid input keeps whatever value was set before rather than clearing it.
         */
        fun requestURI(requestURI: String?): Builder {
            if (isValid(requestURI)) {
                this.requestURI = requestURI
            }
            return this
        }

        fun fidoDeviceId(fidoDeviceId: String?): Builder {
            if (isValid(fidoDeviceId)) {
                this.fidoDeviceId = fidoDeviceId
            }
            return this
        }

        fun accessTokens(accessTokens: String?): Builder {
            if (isValid(accessTokens)) {
                this.accessTokens = accessTokens
            }
            return this
        }

        fun throwable(throwable: Throwable?): Builder {
            if (throwable != null) {
                this.throwable = throwable
            }
            return this
        }

        fun requestData(requestData: String?): Builder {
            if (isValid(requestData)) {
                this.requestData = requestData
            }
            return this
        }

        /**
         * Each argument is applied on its own; a null Boolean leaves the earlier value, which
         * starts as false.
         */
        fun clientInfo(clientId: String?, clientName: String?, isChnlLogin: Boolean?, isRealName: Boolean?) : Builder {
            if (isValid(clientId)) {
                this.clientId = clientId!!
            }
            if (isValid(clientName)) {
                this.clientName = clientName!!
            }
            if (isChnlLogin != null) {
                this.isChnlLogin = isChnlLogin
            }
            if (isRealName != null) {
                this.isRealName = isRealName
            }
            return this
        }

        fun browserPkgName(browserPkgName: String?): Builder {
            // "N" marks that no browser package was given; the default WebView version is used instead
            this.browserPkgName  = "N"
            if (isValid(browserPkgName)) {
                this.browserPkgName = browserPkgName ?: ""
            }

            // The version is read when this setter is called, from the default WebView for "N" or
            // from the named package otherwise.
            inAppBrowserVer = if (this.browserPkgName == "N") {
                context.getDefaultWebViewVersion()
            }  else {
                context.getPackageVersion(this.browserPkgName)
            }

            return this
        }

        /**
         * coroutineContext is used only when a throwable was set, for building the error content.
         */
        fun build(coroutineContext: CoroutineContext?): ErrorList {
            val error = Error(code, subCode)
            // The version comes from the package of the app that hosts this code, alongside the
            // SDK version given to the builder.
            val versionInfo = VersionInfo(context.getPackageVersion(context.packageName), sdkVersion)
            val sdkInfo = SdkInfo(clientId, clientName, isChnlLogin, isRealName)
            val deviceInfo = DeviceInfo(deviceId, getDeviceModel(context))
            val optional = Optional()

            // Optional fields are filled only when set; browserPkgName and inAppBrowserVer are
            // always copied and stay empty strings if browserPkgName was never called.
            throwable?.let {
                optional.errorContent = getErrorContent(it, limitLevel, coroutineContext)
            }
            loginId?.let {
                optional.loginId = it
            }
            requestURI?.let {
                optional.requestURI = it
            }
            fidoDeviceId?.let {
                optional.fidoDeviceId = it
            }
            accessTokens?.let {
                optional.accessTokenInfo = it
            }
            requestData?.let {
                optional.requestData = it
            }

            optional.apply {
                this.browserPkgName = this@Builder.browserPkgName
                this.inAppBrowserVer = this@Builder.inAppBrowserVer
            }

            return ErrorList(error, versionInfo, sdkInfo, deviceInfo, optional)
        }
    }

}
