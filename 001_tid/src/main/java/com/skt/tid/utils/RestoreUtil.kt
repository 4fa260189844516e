/*
 * Stores a refresh token, code verifier and device id in Google Play Services Block Store, and
 * reads them back to resume a login. addBlockstore encrypts each value and writes it under its own
 * key on an IO coroutine. getBlockstore retrieves every entry, decrypts it, and answers the
 * AuthLoginResult with either a TokenInfo or a NO_TOKEN failure. clearBlockstore deletes all
 * entries. Writes and clears run only when TidAuthLib.isProvider is true, and read or write errors
 * are logged with a TOKEN_RESTORE_FAILURE code.
 */
package com.skt.tid.utils

import android.content.Context
import android.os.Build

import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.BlockstoreClient
import com.google.android.gms.auth.blockstore.DeleteBytesRequest
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.skt.tid.TidAuthLib
import com.skt.tid.exception.TidBlockstoreReadException
import com.skt.tid.exception.TidBlockstoreWriteException
import com.skt.tid.exception.TidExceptionHandler
import com.skt.tid.network.response.ErrorResponse
import com.skt.tid.network.response.TokenInfo
import com.skt.tid.view.AuthLoginResult

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * getBlockstore reads values back under these same keys, so a key must stay identical on both
 * sides.
 */
private const val REFRESH_TOKEN = "REFRESH_TOKEN"
private const val CODE_VERIFIER = "CODE_VERIFIER"
private const val DEVICE_ID = "DEVICE_ID"

/**
 * 프로바이더이고 API 26 이상일 때만 블록스토어에 저장
 */
fun addBlockstore(context: Context, refreshToken: String?, codeVerifier: String?, deviceId: String?) {
    // Non-providers and devices below API 26 write nothing.
    if (TidAuthLib.isProvider && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val blockstoreClient = Blockstore.getClient(context)
                // The three store calls only start tasks and do not wait for them, so each write
                // succeeds or fails on its own.
                saveBlockStoreData(blockstoreClient, REFRESH_TOKEN, refreshToken?.encrypt(context))
                saveBlockStoreData(blockstoreClient, CODE_VERIFIER, codeVerifier?.encrypt(context))
                saveBlockStoreData(blockstoreClient, DEVICE_ID, deviceId?.encrypt(context))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of being
                // logged as a write failure.
                throw e
            } catch (e: Throwable) {
                // A Throwable that is not an Exception is wrapped, so the write exception always
                // receives an Exception.
                sendErrorLog(
                    context,
                    TidBlockstoreWriteException(e as? Exception ?: Exception(e)),
                    errorCode = ErrorResponse.Code.TOKEN_RESTORE_FAILURE.code.toString(),
                    subCode = "01"
                )

            }
        }
    }
}

fun clearBlockstore(context: Context) {
    // Only providers clear; the delete task is started without listeners, so its outcome is not
    // observed here.
    if (!TidAuthLib.isProvider) return
    CoroutineScope(Dispatchers.IO).launch {
        val client = Blockstore.getClient(context)
        val request = DeleteBytesRequest.Builder().setDeleteAll(true)
            .build()
        client.deleteBytes(request)
    }
}

fun getBlockstore(context: Context, exceptionHandler: TidExceptionHandler, callback: AuthLoginResult) {
    val sendNoTokenResponse = {
        callback.onFailure(ErrorResponse.Code.NO_TOKEN.errorResponse)
    }

    /**
     * 구글 블록스토어 사용 가능여부
     * 디바이스 상에 최신 구글플레이서비스 설치여부
     * Blockstore 컴포넌트 사용가능 여부
     */
    if (!context.isBlockstoreAvailable()) {
        // Without Play Services or a Block Store client, the callback gets NO_TOKEN and nothing is
        // read.
        sendNoTokenResponse()
        return
    }

    // A single request fetches every stored key.
    val request = RetrieveBytesRequest.Builder().setRetrieveAll(true).build()

    Blockstore.getClient(context)
        .retrieveBytes(request)
        .addOnSuccessListener { result ->
            CoroutineScope(Dispatchers.IO).launch(
                exceptionHandler.createCoroutineContext(
                    "getBlockstore"
                )
            ) {
                try {
                    val blockstoreData = result.blockstoreDataMap
                    // An empty store is reported as NO_TOKEN.
                    if (blockstoreData.isEmpty()) {
                        sendNoTokenResponse()
                    } else {
                        val refreshToken = blockstoreData[REFRESH_TOKEN].getBlockstoreData(context)
                        val codeVerifier = blockstoreData[CODE_VERIFIER].getBlockstoreData(context)
                        // A missing key gives null through getBlockstoreData.
                        val deviceId = blockstoreData[DEVICE_ID].getBlockstoreData(context)

                        // Both refresh token and code verifier are required; the device id may be
                        // null.
                        if (refreshToken == null || codeVerifier == null) {
                            sendNoTokenResponse()
                        } else if (TidAuthLib.getInstance(context).deviceId == deviceId) {
                            // If the stored device id equals this instance's current one, the
                            // entries are deleted and NO_TOKEN is returned, so data is restored
                            // only when the device ids differ.
                            clearBlockstore(context)
                            sendNoTokenResponse()
                        } else {
                            // Only the refresh token and code verifier fill the TokenInfo; its
                            // other fields are null.
                            callback.onResponse(TokenInfo(null, refreshToken, null, null, codeVerifier))
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    sendNoTokenResponse()
                    sendErrorLog(
                        context,
                        TidBlockstoreReadException(e as? Exception ?: Exception(e)),
                        errorCode = ErrorResponse.Code.TOKEN_RESTORE_FAILURE.code.toString(),
                        subCode = "04"
                    )
                }
            }
        }.addOnFailureListener {
            // A failed retrieval both answers the callback with NO_TOKEN and logs the error.
            sendNoTokenResponse()
            sendErrorLog(
                context,
                TidBlockstoreReadException(it),
                errorCode = ErrorResponse.Code.TOKEN_RESTORE_FAILURE.code.toString(),
                subCode = "02"
            )
        }
}

/**
 * 구글 블록스토어 사용 가능여부
 * 디바이스 상에 최신 구글플레이서비스 설치여부
 * Blockstore 컴포넌트 사용가능 여부
 */
private fun Context.isBlockstoreAvailable(): Boolean {
    // Any Play Services status other than SUCCESS counts as unavailable.
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) return false
    // Block Store counts as available unless getClient throws.
    return runCatching { Blockstore.getClient(this) }
        .isSuccess
}
private fun saveBlockStoreData(client: BlockstoreClient, key: String, value: String?) {
    // A null value is stored as an empty byte array; toByteArray encodes in UTF-8, matching
    // String(data) on read.
    val storeData = StoreBytesData.Builder().setBytes((value ?: "").toByteArray()).setKey(key).build()
    // Success and failure are only logged through SdkMonitor; callers are not told of either.
    client.storeBytes(storeData).addOnSuccessListener {
        SdkMonitor.d("BLOCK_STORE", "Stored $it bytes")
    }.addOnFailureListener {
        SdkMonitor.e("BLOCK_STORE", "Failed to store bytes", it)
    }
}

/**
 * Null passes through as null; otherwise CryptoUtil.encrypt does the work.
 */
private fun String?.encrypt(context: Context) = this?.let { CryptoUtil.encrypt(it, context) }

private fun String?.decrypt(context: Context) = this?.let { CryptoUtil.decrypt(it, context) }

fun Context.getClientId(): String = TidAuthLib.getInstance(this).clientId

/**
 * A null entry or null bytes gives null; otherwise the bytes are read as a UTF-8 string and then
 * decrypted.
 */
private fun RetrieveBytesResponse.BlockstoreData?.getBlockstoreData(context: Context): String? =
    this?.bytes?.let { data ->
        String(data).decrypt(context)
    }
