/*
 * Marker interface for custom tab extras that must be Serializable.
 */
package com.skt.tid.view.customtab;

import java.io.Serializable;

public interface CustomTabExtras extends Serializable {}
