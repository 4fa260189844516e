/*
 * Keeps SDK settings and login state in the app's default SharedPreferences through one
 * process-wide instance. newInstance must run once with a Context before getInstance is used.
 * Typed accessors map to fixed keys, and every write goes through setData, which saves with apply.
 * Login type and login time are written as a pair, and clear resets both and drops the stored
 * device id.
 */
package com.skt.tid.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.skt.tid.constants.LoginType

/**
 * Shared Preferences 데이터 관리 클래스
 */
internal class PreferenceUtil private constructor(context: Context) {
    companion object {
        private const val PREF_PROVIDER_CLIENT_ID = "PREF_PROVIDER_CLIENT_ID"
        private const val PREF_PROVIDER_IS_IVI = "PREF_PROVIDER_IS_IVI"
        private const val PREF_PROVIDER_HOST_URL = "PREF_PROVIDER_HOST_URL"

        private const val PREF_PROVIDER_ADID = "PREF_PROVIDER_ADID"
        private const val PREF_PROVIDER_LOGIN_TYPE = "PREF_PROVIDER_LOGIN_TYPE"
        private const val PREF_PROVIDER_LOGIN_TIME = "PREF_PROVIDER_LOGIN_TIME"
        private const val PREF_PROVIDER_IS_MIGRATED = "PREF_PROVIDER_IS_MIGRATED"

        private const val EMPTY_AD_ID = "00000000-0000-0000-0000-000000000000"

        /**
         * Volatile so that a thread reading outside the lock in newInstance sees an instance
         * written inside it.
         */
        @Volatile
        private var dataStorage: PreferenceUtil? = null


        /**
         * PreferenceUtil 최초 인스턴스 생성 함수.
         * [newInstance]로 최초 생성 이후 [getInstance]형태로 사용한다.
         * @see getInstance
         */
        fun newInstance(context: Context): PreferenceUtil {
            // Double-checked locking: the outer read skips the lock once an instance exists, and
            // the inner read stops two racing threads from each building one. Later calls return
            // the first instance and ignore their context.
            return dataStorage ?: synchronized(this) {
                dataStorage ?: let {
                    // The application context is used whatever Context the caller passes.
                    val appContext = context.applicationContext
                    return@let PreferenceUtil(appContext)
                        .also { newPrefUtil -> dataStorage = newPrefUtil }
                }
            }
        }

        /**
         * [newInstance] 이후에 사용되어야할 함수.
         */
        fun getInstance(): PreferenceUtil {
            if (dataStorage != null) {
                return dataStorage as PreferenceUtil
            } else {
                // Reached when getInstance is called before any newInstance call.
                throw IllegalArgumentException("PreferenceUtil is not initialized. Call newInstance() first.")
            }
        }
    }

    /**
     * Shared Preference 객체
     */
    private val pref: SharedPreferences

    init {
        this.pref = PreferenceManager.getDefaultSharedPreferences(context)
    }

    var clientId: String?
        get() = getDataToString(PREF_PROVIDER_CLIENT_ID)
        set(clientId) {
            setData(PREF_PROVIDER_CLIENT_ID, clientId)
        }

    fun setIvi(isIvi: Boolean) {
        setData(PREF_PROVIDER_IS_IVI, isIvi)
    }

    fun isIvi(): Boolean {
        return pref.getBoolean(PREF_PROVIDER_IS_IVI, false)
    }

    /**
     * Host Url을 preference에 저장하는 함수
     */
    fun setHostUrl(hostUrl : String?) {
        setData(PREF_PROVIDER_HOST_URL, hostUrl)
    }

    fun getHostUrl(): String? {
        return getDataToString(PREF_PROVIDER_HOST_URL)
    }

    /**
     * Advertise ID 저장
     */
    fun setDeviceId(adid: String?) {
        setData(PREF_PROVIDER_ADID, adid)
    }

    /**
     * Advertise ID 반환
     *
     * @return 저장되어 있는 Advertise ID
     */
    fun getDeviceId(): String? {
        val deviceId = getDataToString(PREF_PROVIDER_ADID)
        // A stored value equal to EMPTY_AD_ID is returned as null, the same as when no id is
        // stored.
        return if (deviceId != EMPTY_AD_ID) deviceId else null
    }

    /**
     * Login type 저장
     */
    fun setLoginState(loginType: LoginType) {
        // LOGOUT stores time 0, which is also the default getLoginTime returns when no time is
        // stored. Any other type stores the current epoch milliseconds.
        val now = if (loginType != LoginType.LOGOUT) System.currentTimeMillis() else 0L
        // Each setData call opens its own editor, so type and time are saved by two separate apply
        // calls.
        this.setData(PREF_PROVIDER_LOGIN_TYPE, loginType.type)
        this.setData(PREF_PROVIDER_LOGIN_TIME, now)
    }

    /**
     * Login type 반환
     *
     * @return 저장되어 있는 Login type
     */
    fun getLoginType(): String {
        // A missing key falls back to LOGOUT's type before LoginType.getType maps it.
        return LoginType.getType(pref.getString(PREF_PROVIDER_LOGIN_TYPE, LoginType.LOGOUT.type)).type
    }

    fun isLogin(): Boolean {
        return LoginType.getType(pref.getString(PREF_PROVIDER_LOGIN_TYPE, LoginType.LOGOUT.type)).isLogin()
    }

    fun getLoginTime(): Long {
        return pref.getLong(PREF_PROVIDER_LOGIN_TIME, 0)
    }

    /**
     * Key 와 매핑되어 저장되어 있는 String type 반환
     *
     * @param key Preference key
     *
     * @return Key 와 매핑되어 저장되어 있는 value
     */
    fun getDataToString(key: String?): String? {
        return pref.getString(key, null)
    }

    /**
     * Key 와 매핑되어 Value 값 저장
     *
     * @param key Preference key
     * @param obj Preference value
     */
    fun setData(key: String?, obj: Any?) {
        val editor = pref.edit()
        // Only String, Int, Boolean, Long and Float are written. A null or other value puts
        // nothing and leaves the old entry, so setHostUrl(null) keeps the previous URL.
        if(obj is String) {
            editor.putString(key, obj)
        } else if(obj is Int) {
            editor.putInt(key, obj)
        } else if(obj is Boolean) {
            editor.putBoolean(key, obj)
        } else if(obj is Long) {
            editor.putLong(key, obj)
        } else if(obj is Float) {
            editor.putFloat(key, obj)
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply()
    }

    val isMigrated: Boolean
        get() = pref.getBoolean(PREF_PROVIDER_IS_MIGRATED, false)

    fun setMigrated() {
        this.setData(PREF_PROVIDER_IS_MIGRATED, true)
    }

    /**
     * Preference 데이터 초기화 (로그아웃으로 처리)
     */
    fun clear() {
        // Client id, host URL, IVI flag and migration flag are kept. Only login state and the
        // device id are reset.
        setLoginState(LoginType.LOGOUT)

        val editor = pref.edit()
        editor.remove(PREF_PROVIDER_ADID)
        editor.apply()
    }
}
