/*
 * Formats times as strings with fixed patterns, using a separate SimpleDateFormat per thread
 * because that class keeps mutable state. threadLocalOf builds a ThreadLocal whose initialValue
 * creates the formatter on each thread's first get. The shared properties cache such ThreadLocals
 * for the default and millisecond patterns.
 */
package com.skt.tid.utils

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@SuppressLint("SimpleDateFormat")
object DateFormatProvider {
    const val DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss"
    private const val DEFAULT_FORMAT_WITH_MILLIS = "yyyy-MM-dd HH:mm:ss.SSS"
    private const val DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ"

    /**
     * A null locale makes the formatter use the default locale at the time it is created.
     */
    fun threadLocalOf(pattern: String, locale: Locale? = null): ThreadLocal<SimpleDateFormat?> {
        return object : ThreadLocal<SimpleDateFormat?>() {
            override fun initialValue(): SimpleDateFormat {
                return if (locale != null) SimpleDateFormat(
                    pattern,
                    locale
                ) else SimpleDateFormat(pattern)
            }
        }
    }

    val default = threadLocalOf(DEFAULT_FORMAT)

    @SuppressLint("ConstantLocale")
    val defaultWithLocale = threadLocalOf(DEFAULT_FORMAT, Locale.getDefault())

    val withMillis = threadLocalOf(DEFAULT_FORMAT_WITH_MILLIS)

    /**
     * A new ThreadLocal is built on each call, so no formatter is reused between calls; the
     * fallback runs only if get returns null.
     */
    fun threadLocalString(pattern: String, locale: Locale? = null, dateTime: Long): String {
        return threadLocalOf(pattern, locale).get()?.format(dateTime)
            ?: SimpleDateFormat(pattern).format(dateTime)
    }

    internal val dateTime: String
        get() = threadLocalOf(DATE_TIME_FORMAT).get()?.format(Date())
            ?: SimpleDateFormat(DATE_TIME_FORMAT).format(Date())

    fun formattedWithMillis(): String {
        return withMillis.get()?.format(Date()) ?: SimpleDateFormat(DEFAULT_FORMAT_WITH_MILLIS)
            .format(Date())
    }
}
