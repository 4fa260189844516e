/*
 * Builds SDK error reports and ships them to a log server. Builder turns an error code, context
 * data and an optional throwable into an ErrorList. sendErrorList stores that list as JSON through
 * ErrorLogManager and then starts a background send. Sending is serialized by a single
 * senderLogJob shared across all instances. The upload callback clears that job and, on result 1,
 * starts another send for the logs still stored, so sending repeats until a send fails.
 */
package com.skt.tid.log

import android.content.Context
import com.skt.tid.log.callback.LogStatusCallback
import com.skt.tid.log.data.ConvertData
import com.skt.tid.log.data.DeviceInfo
import com.skt.tid.log.data.Error
import com.skt.tid.log.data.ErrorList
import com.skt.tid.log.data.Optional
import com.skt.tid.log.data.SdkInfo
import com.skt.tid.log.data.VersionInfo
import com.skt.tid.log.network.ErrorLogUploader
import com.skt.tid.log.repository.ErrorLogManager
import com.skt.tid.log.utils.buildErrorReport
import com.skt.tid.log.utils.getAppVersion
import com.skt.tid.log.utils.getNetworkType
import com.skt.tid.log.utils.getWebViewVersion
import com.skt.tid.log.utils.isNetworkConnected
import com.skt.tid.log.utils.toJson
import com.skt.tid.utils.SdkMonitor
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TidAppEvents(
    private val context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    companion object {
        private const val DEV = "DEV"
        private const val QA = "QA"
        private const val STG = "STG"
        private const val PRD = "PRD"

        const val STAT_DOMAIN = "https://statlog.example"
        /**
         * Starts as PRD until setServer is called.
         */
        var sdkEnv = PRD

        /**
         * The host is matched case-insensitively, in the order DEV, STG, QA; a host containing
         * both "stg" and "qa" becomes STG, and one matching none becomes PRD.
         */
        fun setServer(host: String) {
            sdkEnv =
                when {
                    host.contains(DEV, ignoreCase = true) -> DEV
                    host.contains(STG, ignoreCase = true) -> STG
                    host.contains(QA, ignoreCase = true) -> QA
                    else -> PRD
                }

            SdkMonitor.d("setServer statDomain:$STAT_DOMAIN")
        }

        /**
         * Lives in the companion, so one pending send blocks sends from every TidAppEvents
         * instance; non-null means a send is in progress.
         */
        private var senderLogJob: Job? = null
    }

    internal val errorLogManager = ErrorLogManager(context)

    /**
     * Created on first use in transferLogsToServer and reused afterwards.
     */
    private var loggerTransferTask: ErrorLogUploader? = null

    /**
     * Clearing the reference is what lets the next sendLogSilently start a new job.
     */
    internal fun destroySenderJob() {
        senderLogJob?.cancel()
        senderLogJob = null
    }

    /**
     * Returns at once while a job exists; otherwise it launches sendStoredLogs in a fresh scope on
     * ioDispatcher. The check and the launch hold one lock, so concurrent calls start one job.
     */
    fun sendLogSilently(): Unit = synchronized(TidAppEvents) {
        senderLogJob?.let {
            SdkMonitor.d("senderLogJob is Running")
            return
        }
        // Stored before it starts, so a job that ends at once clears its own reference.
        val job =
            CoroutineScope(ioDispatcher).launch(start = CoroutineStart.LAZY) {
                ErrorLogSender(this@TidAppEvents).sendLogs()
            }
        senderLogJob = job
        job.start()
    }

    /**
     * Returns silently when the list cannot be serialized, leaving senderLogJob untouched.
     */
    internal fun transferLogsToServer(errorList: ConvertData) {
        val errorString = toJson(errorList) ?: return

        SdkMonitor.d("errorString:$errorString")
        val callback =
            LogStatusCallback { result ->
                destroySenderJob()

                // Result 1 triggers another round, which continues until the callback gets any
                // other value.
                if (result == 1) {
                    SdkMonitor.d("selected logs have been deleted. Retry send remain logs.")
                    sendLogSilently()
                } else {
                    SdkMonitor.d("send fail")
                }
            }
        val req = LogRequest(this, errorList, callback)
        // Creates the uploader lazily, so a failed attempt does not create a new one.
        if (loggerTransferTask == null) {
            loggerTransferTask = ErrorLogUploader(context)
        }

        loggerTransferTask?.let {
            // Without a network, nothing is uploaded; the manager is given an empty list together
            // with the same callback.
            if (isNetworkConnected(context)) {
                it.sendErrorLogAsync(errorString, req)
            } else {
                errorLogManager.deleteErrorLogsByList(emptyList(), callback)
            }
        }
    }

    /**
     * A null list is ignored. The return on a failed serialization exits the whole method, because
     * runCatching is inline.
     */
    fun sendErrorList(errorList: ErrorList?) {
        if (errorList != null) {
            runCatching {
                val errorListJson = toJson(errorList) ?: return
                CoroutineScope(ioDispatcher).launch {
                    runCatching {
                        val insertCount = errorLogManager.insertErrorLog(errorListJson)
                        // A send is started only when at least one row was stored.
                        if (insertCount > 0) {
                            sendLogSilently()
                        }
                    }.onFailure {
                        // Cancellation is rethrown so the coroutine stops normally instead of
                        // being logged as an error.
                        if (it is CancellationException) throw it
                        SdkMonitor.e(it.message)
                    }
                }
            }.onFailure {
                // Catches failures from serialization or from launching the coroutine.
                SdkMonitor.e(it.message)
            }
        }
    }

    /**
     * code and subCode are required. Optional setters ignore null, blank or "null" input, so an
     * invalid later call keeps the earlier value.
     */
    class Builder(val context: Context, val code: String, private val subCode: String) {
        /**
         * Passed to buildErrorReport along with the throwable.
         */
        private val limitLevel = 5
        private var sdkVersion = ""
        private var deviceId = ""
        private var clientId = ""
        private var clientName = ""
        private var isChnlLogin = false
        private var isRealName = false

        private var browserPkgName = ""
        private var inAppBrowserVer = ""

        private var throwable: Throwable? = null
        private var errorMessage: String? = null

        private var loginId: String? = null
        private var requestURI: String? = null
        private var fidoDeviceId: String? = null
        private var accessTokens: String? = null
        private var requestData: String? = null

        /**
         * "abc" stays "abc", while "  ", "NULL" and null all become null.
         */
        private fun String?.validOrNull(): String? = this?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }

        fun sdkVersion(sdkVersion: String): Builder {
            this.sdkVersion = sdkVersion
            return this
        }

        fun deviceId(deviceId: String): Builder {
            this.deviceId = deviceId
            return this
        }

        fun requestURI(requestURI: String?): Builder {
            requestURI.validOrNull()?.let {
                this.requestURI = it
            }
            return this
        }

        fun fidoDeviceId(fidoDeviceId: String?): Builder {
            fidoDeviceId.validOrNull()?.let {
                this.fidoDeviceId = it
            }
            return this
        }

        fun accessTokens(accessTokens: String?): Builder {
            accessTokens.validOrNull()?.let {
                this.accessTokens = it
            }
            return this
        }

        fun throwable(throwable: Throwable?): Builder {
            throwable?.let { this.throwable = it }
            return this
        }

        fun errorMessage(errorMessage: String?): Builder {
            errorMessage?.let { this.errorMessage = it }
            return this
        }

        fun requestData(requestData: String?): Builder {
            requestData.validOrNull()?.let {
                this.requestData = it
            }
            return this
        }

        fun clientInfo(
            clientId: String?,
            clientName: String?,
            isChnlLogin: Boolean?,
            isRealName: Boolean?
        ): Builder {
            clientId.validOrNull()?.let {
                this.clientId = it
            }
            clientName.validOrNull()?.let {
                this.clientName = it
            }
            isChnlLogin?.let {
                this.isChnlLogin = it
            }

            isRealName?.let {
                this.isRealName = it
            }

            return this
        }

        /**
         * Invalid input becomes "N". For example, null gives "N", and the WebView version is
         * recorded; a real package name records that app's version.
         */
        fun browserPkgName(browserPkgName: String?): Builder {
            this.browserPkgName = browserPkgName.validOrNull() ?: "N"

            inAppBrowserVer =
                if (this.browserPkgName == "N") { // in-app webview인 경우
                    getWebViewVersion(context)
                } else { // external browser 인 경우
                    getAppVersion(context, this.browserPkgName)
                }

            return this
        }

        /**
         * The optional coroutineContext is used only when a throwable was set, as input to the
         * error report.
         */
        fun build(coroutineContext: CoroutineContext? = null): ErrorList {
            val error =
                Error(
                    errorCode = code,
                    errorSubCode = subCode
                )

            val versionInfo =
                VersionInfo(
                    appVer = getAppVersion(context, context.packageName),
                    sdkVer = sdkVersion
                )

            val sdkInfo =
                SdkInfo(
                    clientId = clientId,
                    clientName = clientName,
                    isChnlLogin = isChnlLogin,
                    isRealName = isRealName
                )

            val deviceInfo =
                DeviceInfo(
                    deviceId = deviceId,
                    networkType = getNetworkType(context)
                )

            val optional = Optional()
            errorMessage?.let {
                optional.errorContent = it
            }

            // buildErrorReport receives the message set above as its last argument, and its result
            // replaces errorContent.
            throwable?.let {
                optional.errorContent =
                    buildErrorReport(
                        it,
                        limitLevel,
                        coroutineContext,
                        optional.errorContent
                    )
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

            // Always written; if browserPkgName() was never called, both fields stay empty
            // strings.
            optional.browserPkgName = browserPkgName
            optional.inAppBrowserVer = inAppBrowserVer

            return ErrorList(
                error = error,
                versionInfo = versionInfo,
                sdkInfo = sdkInfo,
                deviceInfo = deviceInfo,
                optional = optional
            )
        }
    }
}
