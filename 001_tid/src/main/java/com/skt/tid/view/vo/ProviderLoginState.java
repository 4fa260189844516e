/*
 * Mutable holder of a provider login state: a login flag, a login type that starts as the logout
 * type, and a numeric login time.
 */
package com.skt.tid.view.vo;

import com.skt.tid.constants.LoginType;
import com.skt.tid.utils.DateFormatProvider;

import java.util.Locale;

public final class ProviderLoginState {

    public boolean isLogin;
    public String loginType; // Login Type ( default (not logged in) )
    public long loginTime;

    public ProviderLoginState() {
        loginType = LoginType.LOGOUT.getType();
    }

    @Override
    public String toString() {
        // Formats the time with the pattern yyyy.M.d hh:mm:ss in the Korean locale and also prints
        // the raw number in brackets; the login type is left out of the text.
        String formattedTime = DateFormatProvider.INSTANCE.threadLocalString(
                "yyyy.M.d hh:mm:ss", Locale.KOREA, loginTime
        );
        StringBuilder sb = new StringBuilder();

        sb.append("Login State:").append(isLogin);
        sb.append(", ");
        sb.append("Login Time:").append(formattedTime).append("[").append(loginTime).append("]");

        return sb.toString();
    }
}
