/*
 * Holds a transaction_id and a status, serialized by Gson under those names; the status defaults
 * to READY.
 */
package com.skt.tid.view.vo

import com.google.gson.annotations.SerializedName

data class PollingConfirm(
    @SerializedName("transaction_id")
    private val transactionId : String,
    @SerializedName("status")
    private val status : String = "READY"
)
