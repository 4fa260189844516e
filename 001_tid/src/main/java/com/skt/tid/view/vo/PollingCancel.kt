/*
 * Holds the transaction_id and client_id pair, serialized under those JSON names by Gson, to
 * cancel polling.
 */
package com.skt.tid.view.vo

import com.google.gson.annotations.SerializedName

data class PollingCancel(
    @SerializedName("transaction_id")
    private val transactionId : String,
    @SerializedName("client_id")
    private val clientId : String
)
