/*
 * An empty final class that holds no fields or methods.
 */
package com.skt.tid.network;

public final class NetworkHelper {
}
