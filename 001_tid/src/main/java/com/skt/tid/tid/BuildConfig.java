package com.skt.tid.tid;

/**
 *
 * SDK Build 정보 설정
 *
 */

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final String LIBRARY_PACKAGE_NAME = "com.skt.tid.tid";
    public static final boolean DEBUG = false;
    public static final String TID_AUTH_VERSION_CODE = "56";
    public static final String TID_AUTH_VERSION_NAME = "2.9.2";
}
