/*
 * Recertification callbacks: success carries no data, and failure carries a nullable error.
 */
package com.skt.tid.view

import com.skt.tid.network.response.ErrorResponse

interface IRecertificationResult {
    fun onSuccess()
    fun onFailure(errorResponse: ErrorResponse?)
}
