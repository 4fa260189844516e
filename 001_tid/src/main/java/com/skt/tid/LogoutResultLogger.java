/*
 * Handles a logout result by writing the response to the debug log on success and passing failures
 * to the interface's default onFailure.
 */
package com.skt.tid;

import com.skt.tid.network.response.ErrorResponse;
import com.skt.tid.utils.Debug;
import com.skt.tid.view.AuthLogoutResult;

public final class LogoutResultLogger implements AuthLogoutResult {
    @Override
    public void onResponse(ErrorResponse response) {
        Debug.INSTANCE.d("logout result : " + response);
    }

    @Override
    public void onFailure(ErrorResponse response) {
        AuthLogoutResult.DefaultImpls.onFailure(this, response);
    }
}
