/*
 * Declares an empty final class with no fields or methods.
 */
package com.skt.tid.log.repository;

public final class LogRepository {
}
