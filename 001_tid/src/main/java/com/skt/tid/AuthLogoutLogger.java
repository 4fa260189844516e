/*
 * Callback that logs the logout API result through SdkMonitor, while failures are handed to the
 * interface's default handling.
 */
package com.skt.tid;

import com.skt.tid.network.response.ErrorResponse;
import com.skt.tid.utils.SdkMonitor;
import com.skt.tid.view.AuthLogoutResult;

/*
 * 로그아웃 API 결과를 로그로 확인하기 위한 콜백
 */
public final class AuthLogoutLogger implements AuthLogoutResult {
    @Override
    public final void onResponse(ErrorResponse response) {
        // String concatenation writes "null" when response is null.
        SdkMonitor.INSTANCE.d("logout result : "+ response);
    }

    @Override
    public final void onFailure(ErrorResponse response) {
        AuthLogoutResult.DefaultImpls.onFailure(this, response);
    }
}
