/*
 * Fills an array indexed by WebViewMessageType ordinal: two constants get case numbers 1 and 2,
 * and all other entries stay 0.
 */
package com.skt.tid.view.webview;

/**
 * Maps {@link WebViewMessageType} ordinals to switch case indexes.
 */
public abstract class WebViewActionMap {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[WebViewMessageType.values().length];
        // If the constant is absent at run time, the caught NoSuchFieldError leaves its entry 0.
        try {
            mapping[WebViewMessageType.WEBVIEW_OPEN_BROWSER.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            mapping[WebViewMessageType.WEBVIEW_HISTORY_BACK_NOT_DEFINED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        $EnumSwitchMapping$0 = mapping;
    }
}
