/*
 * Declares an empty final class with no state or behavior.
 */
package com.skt.tid.ivi.utils;

public final class IviUtilsHelper {
}
