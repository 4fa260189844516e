package com.skt.tid.utils

import android.util.Log
import java.util.regex.Pattern

object Debug {
    private const val TAG = "TID_SDK"

    private const val UNDER_LINE = "------------------------------------------------------------------------"
    private val ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$")
    private const val CALL_STACK_INDEX = 3
    private const val MIN_STACK_INDEX = 5

    var isEnableLog: Boolean = false

    /**
     * [StackTraceElement] 내 debug 패키지 관련 Stack index를 계산하는 함수
     *
     * @param trace [StackTraceElement] list
     *
     * @return 실제 index 반환
     */
    private fun getStackOffset(trace: Array<StackTraceElement?>?): Int {
        if (trace == null) return -1
        // Scanning starts at MIN_STACK_INDEX to skip the frames of the stack query and of this
        // object's own calls. Returns the index just before the first frame outside Debug, or -1
        // when the trace is null or has no such frame.
        for (i in MIN_STACK_INDEX until trace.size) {
            val element = trace[i]
            val name = element?.className
            if (name != Debug::class.java.name) {
                return i - 1
            }
        }
        return -1
    }

    /**
     * 로그에서 사용할 prefix를 StackTrace 클래스를 이용하여 생성하는 함수
     *
     * @return StackTrace를 이용한 정보 반환
     */
    private val preFix: String
        get() {
            val stackTrace = Thread.currentThread().stackTrace
            // Throws IllegalStateException when the trace is too short to reach past
            // CALL_STACK_INDEX.
            check (stackTrace.size > CALL_STACK_INDEX) { "Synthetic stacktrace didn't have enough elements: are you using proguard?" }
            val offset = getStackOffset(stackTrace)
            // Two caller frames are printed. Near the end of the trace the count shrinks so no
            // index runs past it.
            var maxLength = CALL_STACK_INDEX - 1

            if (maxLength + offset > stackTrace.size) {
                maxLength = stackTrace.size - offset - 1
            }

            var tab = ""
            val builder = StringBuilder()
            builder.append("$UNDER_LINE\n")

            // Frames print outermost first, each deeper one indented by one more tab. With offset
            // 4, index 6 prints, then index 5.
            for (i in maxLength downTo 1) {
                val index = i + offset
                if (index < stackTrace.size) {
                    val element = stackTrace[index]
                    builder.append(tab)
                        .append(extractClassName(element)).append(".").append(element.methodName).append(" ")
                        .append("(").append(element.fileName).append(":").append(element.lineNumber).append(")")

                    if (i == maxLength) {
                        builder.append("\n")
                    }
                    tab += "\t"
                }
            }
            return "$builder"
        }


    /**
     * 클래스명에서 수식 제거하고 클래스명만 반환하는 함수
     *
     * @param element [StackTraceElement]
     */
    private fun extractClassName(element: StackTraceElement?): String {
        var tag = element?.className ?: ""
        val m = ANONYMOUS_CLASS.matcher(tag)
        // Drops a trailing anonymous-class suffix, so "a.b.Foo$1$2" becomes "Foo". A named inner
        // class such as "Foo$Bar" keeps its '$'.
        if (m.find()) {
            tag = m.replaceAll("")
        }

        return tag.substring(tag.lastIndexOf('.') + 1)
    }

    /**
     * StackTrace 메시지에 PreFix와 메시지를 합쳐 반환시키는 함수
     *
     * @param msgs prefix 뒤에 붙는 메시지들
     *
     * @return PreFix와 메시지를 합친 메시지 반환
     */
    private fun getLogMessage(vararg msgs: Any?): String {
        val builder = StringBuilder(preFix).append("\n\t\t")
        for (msg in msgs) {
            builder.append(msg).append(" ")
        }
        return "$builder"
    }

    /**
     * Verbose 로그 출력
     */
    fun v(vararg msgs: String?) {
        // The check comes first because building the message walks the stack.
        if (isEnableLog) {
            Log.v(TAG, getLogMessage(*msgs))
        }
    }

    /**
     * Debug 로그 출력
     */
    fun d(vararg msgs: Any?) {
        if (isEnableLog) {
            Log.d(TAG, getLogMessage(*msgs))
        }
    }

    /**
     * Info 로그 출력
     */
    fun i(vararg msgs: String?) {
        if (isEnableLog) {
            Log.i(TAG, getLogMessage(*msgs))
        }
    }

    /**
     * Warning 로그 출력
     */
    fun w(vararg msgs: String?) {
        if (isEnableLog) {
            Log.w(TAG, getLogMessage(*msgs))
        }
    }

    /**
     * 오류 로그 출력
     */
    fun e(vararg msgs: Any?) {
        if (isEnableLog) {
            Log.e(TAG, getLogMessage(*msgs))
        }
    }

    /**
     * 예외 상황 메시지 출력
     */
    fun exception(t: Throwable?) {
        if (isEnableLog) {
            // This prints to standard error, not under TAG.
            t?.printStackTrace()
        }
    }
}
