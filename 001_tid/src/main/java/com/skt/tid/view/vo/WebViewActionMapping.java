/*
 * Builds a table indexed by WebViewEvent ordinal that gives case numbers 1 to 9 to nine events,
 * from main close through web view not available, while every other event keeps 0. A switch over
 * an event can then branch on these small fixed numbers.
 */
package com.skt.tid.view.vo;

import com.skt.tid.view.webview.WebViewEvent;

public abstract class WebViewActionMapping {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[WebViewEvent.values().length];
        // Each assignment sits in its own try block, so a constant that cannot be linked at run
        // time leaves only its own slot at 0 while the other slots are still filled.
        try {
            mapping[WebViewEvent.WEBVIEW_MAIN_CLOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[WebViewEvent.WEBVIEW_MAIN_APP_TO_APP_LOGIN_RESULT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[WebViewEvent.WEBVIEW_MAIN_LOGIN_RESULT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[WebViewEvent.APPVIEW_MAIN_LOGIN_RESULT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[WebViewEvent.WEBVIEW_RESOURCE_RESULT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[WebViewEvent.WEBVIEW_REOPEN_INAPP_RESULT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[WebViewEvent.APPVIEW_INVALID_LOGIN_URL.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[WebViewEvent.APPVIEW_FAIL_CUSTOM_TAB.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[WebViewEvent.WEBVIEW_NOT_AVAILABLE.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = mapping;
    }
}
