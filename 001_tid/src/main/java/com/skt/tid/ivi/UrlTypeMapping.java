/*
 * Builds a lookup table indexed by LinkType ordinal: URL maps to 1, scheme maps to 2, and any
 * other constant keeps 0, so code can switch on the link type by number.
 */
package com.skt.tid.ivi;

import com.skt.tid.view.vo.LinkType;

public abstract class UrlTypeMapping {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[LinkType.values().length];
        try {
            mapping[LinkType.TYPE_URL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[LinkType.TYPE_SCHEME.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = mapping;
    }
}
