/*
 * Builds a caller-location header from the current thread's stack trace and prints throwables when
 * logging is enabled. getLogMessage starts with getPreFix. getPreFix uses getStackOffset to skip
 * frames that belong to this object and extractClassName to shorten each frame's class name.
 */
package com.skt.tid.utils

import java.util.regex.Pattern

object SdkMonitor {
    private const val TAG = "TID_SDK"
    /**
     * Matches trailing anonymous-class suffixes such as $1 or $1$2, which extractClassName strips
     * so that Foo$1 becomes Foo.
     */
    private val ANONYMOUS_CLASS = Pattern.compile("(\\\$\\d+)+\$")
    private const val UNDER_LINE = "------------------------------------------------------------------------"
    private const val CALL_STACK_INDEX = 3
    private const val MIN_STACK_INDEX = 5
    var isEnableLog = false

    private fun getPreFix(): String {
        val stackTrace = Thread.currentThread().stackTrace
        if (stackTrace.size > CALL_STACK_INDEX) {
            val stackOffset = getStackOffset(stackTrace)
            // Shows up to two caller frames and clamps the count when fewer remain past the
            // offset; e.g. size 8 and offset 7 give i = 0, so no frames are shown.
            var i = 2
            if (stackOffset + i > stackTrace.size) {
                i = stackTrace.size - stackOffset - 1
            }

            var indentation = ""
            val builder =
                StringBuilder("$UNDER_LINE\n")
            // Walks from the outermost shown frame inward, adding a tab of indentation per frame;
            // only the first frame line is followed by a newline.
            for (j in i downTo 1) {
                val callIndex = stackOffset + j
                if (callIndex < stackTrace.size) {
                    val element = stackTrace[callIndex]
                    builder.append("$indentation${extractClassName(element)}.${element.methodName} (${element.fileName}:${element.lineNumber})")

                    if (j == i) {
                        builder.append("\n")
                    }

                    indentation += "\t"
                }
            }
            return builder.toString()
        } else {
            throw IllegalStateException("Synthetic stacktrace didn't have enough elements: are you using proguard?")
        }
    }

    private fun extractClassName(element: StackTraceElement?): String {
        var className = element?.className ?: ""
        val matcher = ANONYMOUS_CLASS.matcher(className)
        if (matcher.find()) {
            className = matcher.replaceAll("")
        }
        // Keeps only the simple name after the last dot; a name without dots is kept whole because
        // lastIndexOf returns -1.
        return className.substring(className.lastIndexOf('.') + 1)
    }

    private fun getLogMessage(vararg msg: Any?): String {
        val builder: StringBuilder = StringBuilder(getPreFix()).append("\n\t\t")
        for (part in msg) {
            builder.append(part)
            builder.append(" ")
        }
        return builder.toString()
    }

    internal fun getStackOffset(trace: Array<StackTraceElement?>?): Int {
        if (trace == null) return -1
        // Finds the first frame at or after MIN_STACK_INDEX whose class is not this object and
        // returns the index before it, so offset + 1 is that frame; returns -1 when the trace is
        // null or no such frame exists.
        for (i in MIN_STACK_INDEX until trace.size) {
            val e = trace[i]
            if (e?.className != this::class.java.name) {
                return i - 1
            }
        }
        return -1
    }

    // The log methods below produce no output.
    fun d(vararg msg: Any?) {
    }

    fun i(vararg msg: String) {
    }

    fun w(vararg msg: String) {
    }


    fun e(vararg msg: Any?) {
    }

    fun exception(t: Throwable?) {
        // Prints only when logging is switched on and a throwable was given.
        if (isEnableLog && t != null) {
            t.printStackTrace()
        }
    }
}
