/*
 * Lookup table from WebViewBridgeAction ordinals to switch case numbers: WEBVIEW_OPEN_BROWSER
 * gives 1, WEBVIEW_HISTORY_BACK_NOT_DEFINED gives 2, and all others 0.
 */
package com.skt.tid.view.webview;

/**
 *
 * WebViewBridgeAction 값을 switch 분기 번호로 매핑
 *
 */
public abstract class WebViewOpenBrowserActionMap {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[WebViewBridgeAction.values().length];
        try {
            mapping[WebViewBridgeAction.WEBVIEW_OPEN_BROWSER.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        // Separate try blocks keep one missing constant from skipping the other mapping.
        try {
            mapping[WebViewBridgeAction.WEBVIEW_HISTORY_BACK_NOT_DEFINED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        $EnumSwitchMapping$0 = mapping;
    }
}
