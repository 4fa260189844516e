/*
 * Picks the authenticator apps that can act as provider apps from a server-supplied list. Each
 * entry is wrapped in an AuthenticatorInfo and screened by app type and the excluded IDs. When the
 * entry has both an ID and a provider URI, the package is probed on the device, and its login
 * state is read through ProviderLoginStateReader. The login-type and install-state filters then
 * decide which entries are kept, and the survivors are ordered by login time.
 */
package com.skt.tid.ivi.utils

import android.content.Context
import android.content.pm.PackageManager
import com.skt.tid.constants.LoginType
import com.skt.tid.network.response.Authenticators
import com.skt.tid.utils.SdkMonitor
import com.skt.tid.view.vo.AuthenticatorInfo
import java.util.Collections

@Suppress("unused")
internal class ProviderAppFinder {

    // 검색된 Authenticator App 을 Provider App 정렬 규칙
    val sortOrder = SortOrder.NEWEST_TIME

    // 검색시 제외할 App ID 리스트
    val excludedAppIds = arrayListOf<String>()

    // 검색할 App 타입
    var applicationTypeFilter = ApplicationTypeFilter.ALL

    // 검색할 로그인 타입
    var loginType : LoginType? = null

    // 검색할 App 설치 상태 ( ALL : 모든 App, INSTALLED : 설치된 App 의 경우에만, 그 외 : 설치되지 않은 App 의 경우에만 )
    var installationFilter = AppInstallState.ALL

    /**
     * Runs the filters in the order set by the mutable fields above, so those fields must be set
     * before calling; an empty input list returns an empty list.
     */
    internal fun searchProviderApps(context : Context, authenticatorAppList : List<Authenticators>) : ArrayList<AuthenticatorInfo> {

        // Provider App 후보군 리스트를 가져옴
        val authenticatorAppInfo = arrayListOf<AuthenticatorInfo>()
        authenticatorAppList.indices.forEach { index ->

            val authenticator = AuthenticatorInfo(authenticatorAppList[index])
            val authenticatorAppId = authenticator.appId
            val contentProviderUri = authenticator.contentProvider

            // The type check compares the enum constant's name with the authenticator's
            // applicationType string, so they must match exactly; ALL skips the check.
            if ((applicationTypeFilter == ApplicationTypeFilter.ALL || applicationTypeFilter.name == authenticator.applicationType) &&
                !excludedAppIds.contains(authenticatorAppId)) {

                // Without both an ID and a URI, nothing is probed, and the entry keeps the install
                // and login values it was built with.
                if (authenticatorAppId != null && contentProviderUri != null) {
                    // 해당 App 이 설치 되어 있는 경우 App 의 로그인/로그아웃 상태를 조회함
                    runCatching {
                        // getPackageInfo throws when the package is absent; runCatching swallows
                        // that, so the two assignments below run only for installed apps.
                        context.packageManager.getPackageInfo(authenticatorAppId, PackageManager.GET_ACTIVITIES)
                        with(authenticator) {
                            providerLoginState = ProviderLoginStateReader.getProviderLoginState(context, authenticatorAppId, contentProviderUri)
                            // 해당 App이 설치되어 있음
                            isAppInstalled = true
                        }
                    }
                }

                val loginTypeFilter = loginType
                // Rejects on a login-type mismatch or an install-state mismatch. For example, with
                // INSTALLED and isAppInstalled false, true != false rejects the entry; with a
                // filter other than ALL or INSTALLED and isAppInstalled true, false != true also
                // rejects it.
                if ((loginTypeFilter != null && loginTypeFilter.type != authenticator.providerLoginState.loginType) ||
                    (installationFilter != AppInstallState.ALL &&
                        (installationFilter == AppInstallState.INSTALLED) != authenticator.isAppInstalled)) {
                    SdkMonitor.d("App ($authenticatorAppId) cannot be a provider app.\n" +
                            "\t(App Installation Status = ${authenticator.isAppInstalled})\n" +
                            "\t(App Login Status = ${authenticator.providerLoginState.loginType})")
                }else{
                    authenticatorAppInfo.add(authenticator)
                    SdkMonitor.d("Succeeded in searching Provider App ($authenticatorAppId)")
                }
            }
        }

        // Sorts by loginTime, descending; times 100 and 200 come out as 200 then 100.
        Collections.sort(authenticatorAppInfo){ left, right -> right.providerLoginState.loginTime.compareTo(left.providerLoginState.loginTime) }
        if (sortOrder == SortOrder.LAST_TIME){
            authenticatorAppInfo.reverse()
        }

        return authenticatorAppInfo
    }
}
