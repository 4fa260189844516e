/*
 * Turns a version string into a VersionNumber of its numeric parts with trailing zeros removed, so
 * "1.2.0" and "1.2" give the same parts, and null gives none.
 */
package com.skt.tid.view.browser;

import kotlin.text.Regex;

public abstract class VersionParser {

    public static VersionNumber parseVersion(String string) {
        if (string == null) {
            return new VersionNumber(new long[0]);
        }
        // Splitting on every run of non-digits can yield empty tokens; for example, the leading
        // "v" in "v1.2" gives an empty first token, which the loop skips.
        String[] tokens = new Regex("[^0-9]+").split(string, 0).toArray(new String[0]);
        long[] components = new long[tokens.length];
        int index = 0;
        for (String str : tokens) {
            if (str.length() != 0) {
                // A run of digits too large for a long makes parseLong throw
                // NumberFormatException.
                components[index] = Long.parseLong(str);
                index++;
            }
        }
        int last = index - 1;

        // Drop trailing zero components
        while (true) {
            if (last < 0) {
                last = -1;
                break;
            } else if (components[last] > 0) {
                break;
            } else {
                last--;
            }
        }
        // For "3.0.0" the parts are [3,0,0] and last stops at 0, so one part is copied; "0.0"
        // copies none.
        int i = last + 1;
        long[] trimmed = new long[i];
        System.arraycopy(components, 0, trimmed, 0, i);
        return new VersionNumber(trimmed);
    }
}
