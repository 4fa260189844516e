/*
 * Resource callback that ignores successful response data and its error alike, passing only
 * failures on to the default in ResourceResult.DefaultImpls.
 */
package com.skt.tid.view;

import com.skt.tid.network.response.ErrorResponse;

import java.util.Map;

public final class NoOpResourceResult implements ResourceResult {

    @Override
    public final void onResponse(Map responseData, ErrorResponse errorResponse) {
    }

    @Override
    public final void onFailure(ErrorResponse errorResponse) {
        ResourceResult.DefaultImpls.onFailure(this, errorResponse);
    }
}
