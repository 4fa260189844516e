/*
 * Decodes the payload segment of a dot-separated ID token and turns its JSON object into a map of
 * non-standard claims. decodePayload picks the second segment and Base64-decodes it, and
 * parseIdTokenBytes hands those bytes to the hand-written scanner parseJsonObject. If the scanner
 * throws, parseIdTokenBytes falls back to Gson through parseIdTokenJson. The scanner keeps one
 * cursor shared by its nested helpers, so each helper must leave the cursor just past what it
 * consumed.
 */
package com.skt.tid.network

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.skt.tid.exception.TidInvalidResultException
import com.skt.tid.utils.SdkMonitor
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * ID Token JSON 필드 파싱.
 * - 숫자는 Int / Long / Double 순서로 변환, 변환 불가 시 String 유지
 * - 중첩 객체/배열은 원본 JSON 문자열로 보관
 * - 파싱 실패 시 Gson 기반 Fallback 사용
 */
object IdTokenParser {

    // 결과 맵에서 제외되는 표준 클레임 이름
    val STANDARD_CLAIM_NAMES = listOf(
        "auth_time", "nonce", "azp", "jti", "iss", "acr",
        "exp", "iat", "c_hash", "aud", "amr", "channel_sub"
    )

    /**
     * For "h.p.s" only "p" is decoded; throws TidInvalidResultException on null input, input with
     * no dot, or an empty decoded payload.
     */
    fun decodePayload(idToken: String?): ByteArray {
        val parts = idToken?.split(".") ?: emptyList()
        if (parts.size < 2) throw TidInvalidResultException()
        val base64Claim = parts[1]
        // URL_SAFE expects '-' and '_' in place of '+' and '/'.
        val payloadBytes = Base64.decode(base64Claim, Base64.URL_SAFE)
        if (payloadBytes.isEmpty()) throw TidInvalidResultException()
        return payloadBytes
    }

    /**
     * Never throws: if both the scanner and the Gson fallback fail, the errors are logged and an
     * empty map is returned.
     */
    fun parseIdTokenBytes(idToken: ByteArray): HashMap<String, Any?> {
        val map: HashMap<String, Any?> = try {
            parseJsonObject(idToken)
        } catch (e: Throwable) {
            SdkMonitor.e("Failed to parse idToken bytes into Any map, using fallback",e)
            val fallback = HashMap<String, Any?>()
            try {
                // The fallback re-reads the same bytes as UTF-8 text.
                fallback.putAll(parseIdTokenJson(idToken.toString(Charsets.UTF_8)))
            } catch (e2: Throwable) {
                SdkMonitor.e("Fallback parsing of idToken failed",e2)
            }
            fallback
        }
        // Standard claims are stripped from whichever map was produced, so {"iss":"x","name":"y"}
        // yields only name.
        map.keys.removeAll(STANDARD_CLAIM_NAMES.toHashSet())
        return map
    }

    /**
     * Blank input, a JSON null or any Gson error all give an empty map; values keep Gson's own
     * types rather than the Int/Long/Double ladder used by the scanner.
     */
    fun parseIdTokenJson(idToken: String): HashMap<String, Any?> {
        if (idToken.isBlank()) return HashMap()
        return try {
            val result: HashMap<String, Any?>? =
                Gson().fromJson(idToken, object : TypeToken<HashMap<String, Any?>>() {}.type)
            result ?: HashMap()
        } catch (_: Throwable) {
            HashMap()
        }
    }

    /**
     * Empty input gives an empty map, while anything not starting with '{' after whitespace throws
     * IllegalArgumentException, which parseIdTokenBytes treats as the signal to fall back.
     */
    fun parseJsonObject(jsonBytes: ByteArray): HashMap<String, Any?> {
        val result = HashMap<String, Any?>()
        if (jsonBytes.isEmpty()) return result

        var i = 0
        val charset = Charset.forName("utf-8")
        // REPLACE turns malformed byte sequences into replacement characters instead of throwing
        // during decode.
        val decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)

        fun skipWhitespace() {
            while (i < jsonBytes.size && jsonBytes[i].toInt().toChar().isWhitespace()) i++
        }

        // escape 처리: unescape가 false면 이스케이프 시퀀스를 그대로 유지
        fun readJsonString(unescape: Boolean): String {
            // Precondition: the cursor is on the opening quote. On return it sits past the closing
            // quote, or at the end if the string is unterminated.
            i++ // skip starting quote
            val out = ArrayList<Byte>()

            while (i < jsonBytes.size) {
                val byteValue = jsonBytes[i]
                val char = byteValue.toInt().toChar()

                // A backslash that is the final byte is not treated as an escape and is copied as
                // a plain byte.
                if (char == '\\' && i + 1 < jsonBytes.size) {
                    val nextChar = jsonBytes[i + 1].toInt().toChar()

                    // Keys are read with escapes kept verbatim, so a key written as a\"b keeps its
                    // backslash.
                    if (!unescape) {
                        // 이스케이프 유지
                        out.add(byteValue)
                        out.add(jsonBytes[i + 1])
                        i += 2
                        continue
                    }

                    when (nextChar) {
                        '"' -> { out.add('"'.code.toByte()); i += 2; continue }
                        '\\' -> { out.add('\\'.code.toByte()); i += 2; continue }
                        '/' -> { out.add('/'.code.toByte()); i += 2; continue }
                        'b' -> { out.add(0x08); i += 2; continue }
                        'f' -> { out.add(0x0C); i += 2; continue }
                        'n' -> { out.add('\n'.code.toByte()); i += 2; continue }
                        'r' -> { out.add('\r'.code.toByte()); i += 2; continue }
                        't' -> { out.add('\t'.code.toByte()); i += 2; continue }
                        'u' -> {
                            if (i + 5 < jsonBytes.size) {
                                val hexCode = String(jsonBytes, i + 2, 4)
                                val codePoint = hexCode.toIntOrNull(16)
                                if (codePoint != null) {
                                    // 코드 포인트를 UTF-8 바이트로 변환; 상위 서로게이트 뒤의 \u 하위 서로게이트는 한 문자로 합침
                                    val low = if (Character.isHighSurrogate(codePoint.toChar()) && i + 11 < jsonBytes.size &&
                                        jsonBytes[i + 6] == '\\'.code.toByte() && jsonBytes[i + 7] == 'u'.code.toByte()
                                    ) String(jsonBytes, i + 8, 4).toIntOrNull(16)?.takeIf { Character.isLowSurrogate(it.toChar()) } else null
                                    val charStr = if (low != null) String(charArrayOf(codePoint.toChar(), low.toChar())) else codePoint.toChar().toString()
                                    for (b in charStr.toByteArray()) out.add(b)
                                    i += if (low != null) 12 else 6
                                    continue
                                }
                            }
                            // 파싱 실패 시 원본 바이트 유지
                            out.add(byteValue)
                            i++
                            continue
                        }
                        else -> {
                            // unescape 켜져 있어도 해당 없는 escape는 원본 유지
                            out.add(byteValue)
                            i++
                            continue
                        }
                    }
                }

                // Only a quote not consumed by an escape ends the string.
                if (char == '"') {
                    i++
                    break
                }

                out.add(byteValue)
                i++
            }
            return decoder.decode(ByteBuffer.wrap(out.toByteArray())).toString()
        }

        skipWhitespace()
        if (i < jsonBytes.size && jsonBytes[i].toInt().toChar() == '{') {
            i++
        } else {
            throw IllegalArgumentException("Not a JSON object")
        }

        // Each pass reads one key/value pair; a closing brace ends the loop and any trailing bytes
        // are ignored.
        while (i < jsonBytes.size) {
            skipWhitespace()
            if (i >= jsonBytes.size) break
            val c = jsonBytes[i].toInt().toChar()
            if (c == '}') { i++; break }

            if (c != '"') throw IllegalArgumentException("Expected '\"' for key")
            val key = readJsonString(false)

            skipWhitespace()
            if (i >= jsonBytes.size || jsonBytes[i].toInt().toChar() != ':') {
                throw IllegalArgumentException("Expected ':' after key")
            }
            i++
            skipWhitespace()

            // A key at the very end of input with nothing after the colon gets null.
            val value: Any? = if (i < jsonBytes.size) {
                val firstChar = jsonBytes[i].toInt().toChar()
                when {
                    firstChar == '"' -> readJsonString(true)
                    // The value is copied raw with a depth count over its own bracket kind; for
                    // [1,[2]] depth goes 1, 2, 1, 0 and stops, and brackets inside quoted text are
                    // skipped through inString.
                    firstChar == '{' || firstChar == '[' -> {
                        val startChar = firstChar
                        val endChar = if (startChar == '{') '}' else ']'
                        // 중첩 객체/배열은 원본 문자열 그대로 보관
                        var depth = 0
                        var inString = false
                        var escape = false
                        val nestedOut = ArrayList<Byte>()
                        while (i < jsonBytes.size) {
                            val nextByte = jsonBytes[i]
                            val ch = nextByte.toInt().toChar()
                            nestedOut.add(nextByte)
                            i++
                            if (inString) {
                                // An escaped character inside a quoted section is taken as is, so
                                // \" does not close the string.
                                if (escape) { escape = false; continue }
                                if (ch == '\\') { escape = true; continue }
                                if (ch == '"') inString = false
                                continue
                            } else {
                                if (ch == '"') { inString = true; continue }
                                if (ch == startChar) depth++
                                else if (ch == endChar) { depth--; if (depth == 0) break }
                            }
                        }
                        // If the brackets never balance, the rest of the input becomes the value.
                        decoder.decode(ByteBuffer.wrap(nestedOut.toByteArray())).toString()
                    }
                    else -> {
                        val tmp = ArrayList<Byte>()
                        while (i < jsonBytes.size) {
                            val ch = jsonBytes[i].toInt().toChar()
                            // An unquoted scalar ends at a comma, a closing bracket or whitespace.
                            if (ch == ',' || ch == '}' || ch == ']' || ch.isWhitespace()) break
                            tmp.add(jsonBytes[i])
                            i++
                        }
                        val raw = decoder.decode(ByteBuffer.wrap(tmp.toByteArray())).toString()
                        // Conversion tries narrowest first: "5" gives Int, "3000000000" gives
                        // Long, "1.5" gives Double, and anything else stays a String.
                        when (raw) {
                            "null" -> null
                            "true" -> true
                            "false" -> false
                            else -> raw.toIntOrNull()
                                ?: raw.toLongOrNull()
                                ?: raw.toDoubleOrNull()
                                ?: raw
                        }
                    }
                }
            } else null

            // A repeated key overwrites the earlier value.
            result[key] = value
            skipWhitespace()
            // The comma is optional, so pairs with no comma between them are still read.
            if (i < jsonBytes.size && jsonBytes[i].toInt().toChar() == ',') {
                i++
            }
        }
        return result
    }
}
