/*
 * Lookup table from WebViewBridgeAction ordinals to switch case numbers: WEBVIEW_RESOURCE_RESULT
 * maps to 1, and every other constant stays 0.
 */
package com.skt.tid.view.webview;

/**
 *
 * WebViewBridgeAction 값을 switch 분기 번호로 매핑
 *
 */
public abstract class WebViewResourceResultActionMap {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[WebViewBridgeAction.values().length];
        // If the constant is missing at runtime, NoSuchFieldError leaves the entry 0.
        try {
            mapping[WebViewBridgeAction.WEBVIEW_RESOURCE_RESULT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        $EnumSwitchMapping$0 = mapping;
    }
}
