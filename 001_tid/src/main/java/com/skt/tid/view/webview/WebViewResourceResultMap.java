/*
 * Fills an array indexed by WebViewMessageType ordinal in which only WEBVIEW_RESOURCE_RESULT maps
 * to 1, so a switch can use that value; all other entries stay 0.
 */
package com.skt.tid.view.webview;

/**
 * Maps {@link WebViewMessageType} ordinals to switch case indexes.
 */
public abstract class WebViewResourceResultMap {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[WebViewMessageType.values().length];
        try {
            mapping[WebViewMessageType.WEBVIEW_RESOURCE_RESULT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        $EnumSwitchMapping$0 = mapping;
    }
}
