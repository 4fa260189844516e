/*
 * Resource result listener that ignores successful responses and passes failures to the
 * interface's default onFailure handling.
 */
package com.skt.tid.view;

import com.skt.tid.network.response.ErrorResponse;

import java.util.Map;

public final class ResourceResultHandler implements ResourceResult {
    @Override
    public void onResponse(Map response, ErrorResponse errorResponse) {
    }

    @Override
    public void onFailure(ErrorResponse errorResponse) {
        ResourceResult.DefaultImpls.onFailure(this, errorResponse);
    }
}
