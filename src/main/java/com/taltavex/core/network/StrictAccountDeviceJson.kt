/*
 * Checks that a response body is strict UTF-8 holding one well-formed JSON document, and returns
 * the decoded text unchanged. decodeAndValidate bounds the size and decodes the bytes. A
 * single-use Scanner then walks the text with a shared cursor and value counter, recursing through
 * value, objectValue and arrayValue. It builds no tree. It only throws IllegalArgumentException on
 * bad syntax, duplicate object names, nesting deeper than MAX_DEPTH, more than MAX_NODES values,
 * or numbers longer than MAX_NUMBER_CHARS.
 */
package com.taltavex.core.network

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

internal object StrictAccountDeviceJson {
    fun decodeAndValidate(
        body: ByteArray,
        maxBytes: Int = MAX_BYTES,
        allowRootArray: Boolean = false,
    ): String {
        // The caller's limit is itself bounded to between 2 bytes and 4 MiB, so passing a larger
        // maxBytes fails here instead of raising the cap.
        require(maxBytes in 2..4 * 1024 * 1024)
        // Two bytes is the smallest accepted root, "{}" or "[]".
        require(body.size in 2..maxBytes) { "Invalid JSON size" }
        val text = try {
            // REPORT makes malformed or unmappable input throw instead of being replaced with
            // U+FFFD, so bad UTF-8 is rejected rather than changed.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(body))
                .toString()
        } catch (e: CharacterCodingException) {
            throw IllegalArgumentException("Invalid device JSON encoding", e)
        }
        // Only the check matters here; the scanner keeps no result, and callers parse the returned
        // text themselves.
        Scanner(text).document(allowRootArray)
        return text
    }

    /**
     * position and nodes are shared by every method of one scan, so each document needs a new
     * Scanner.
     */
    private class Scanner(private val text: String) {
        private var position = 0
        /**
         * Counts every value in the whole document, scalars and containers alike.
         */
        private var nodes = 0

        fun document(allowRootArray: Boolean) {
            whitespace()
            // Scalar roots such as "1" or "true" are rejected, and so are arrays unless
            // allowRootArray is set.
            require(peek() == '{' || (allowRootArray && peek() == '[')) { "Invalid JSON root" }
            value(0)
            whitespace()
            // For example "{} x" fails here, because position stops at 'x' after the whitespace.
            require(position == text.length) { "Trailing device JSON data" }
        }

        /**
         * parentDepth is the number of enclosing containers. The root is called with 0, so at most
         * 8 containers can nest; a ninth '{' or '[' arrives with parentDepth 8 and fails the check
         * below.
         */
        private fun value(parentDepth: Int) {
            whitespace()
            nodes += 1
            // The count rises before the value's type is checked, so the 4097th value fails even
            // if it is valid.
            require(nodes <= MAX_NODES) { "Device JSON node limit" }
            when (peek()) {
                '{' -> {
                    require(parentDepth < MAX_DEPTH)
                    objectValue(parentDepth + 1)
                }
                '[' -> {
                    require(parentDepth < MAX_DEPTH)
                    arrayValue(parentDepth + 1)
                }
                '"' -> string(false)
                't' -> literal("true")
                'f' -> literal("false")
                'n' -> literal("null")
                '-', in '0'..'9' -> number()
                else -> throw IllegalArgumentException("Invalid device JSON value")
            }
        }

        private fun objectValue(depth: Int) {
            expect('{')
            whitespace()
            // An empty object returns before any name is required, so "{}" is valid.
            if (take('}')) return
            val names = HashSet<String>()
            while (true) {
                require(peek() == '"') { "Quoted device JSON name required" }
                require(names.add(string(true))) { "Duplicate device JSON name" }
                whitespace()
                expect(':')
                value(depth)
                whitespace()
                if (take('}')) return
                // After a member only ',' or '}' may follow; "{"a":1,}" then fails the quote check
                // above.
                expect(',')
                whitespace()
            }
        }

        private fun arrayValue(depth: Int) {
            expect('[')
            whitespace()
            // Empty array; a trailing comma such as "[1,]" fails in value, which reaches ']' and
            // finds no valid value.
            if (take(']')) return
            while (true) {
                value(depth)
                whitespace()
                if (take(']')) return
                expect(',')
                whitespace()
            }
        }

        private fun string(decode: Boolean): String {
            expect('"')
            // Values are scanned without building text; in that case the method returns an empty
            // string.
            val output = if (decode) StringBuilder() else null
            while (position < text.length) {
                val character = text[position++]
                if (character == '"') return output?.toString().orEmpty()
                if (character == '\\') {
                    require(position < text.length) { "Incomplete device JSON escape" }
                    val escaped = when (val next = text[position++]) {
                        '"', '\\', '/' -> next
                        'b' -> '\b'
                        'f' -> '\u000C'
                        'n' -> '\n'
                        'r' -> '\r'
                        't' -> '\t'
                        'u' -> unicodeEscape()
                        else -> throw IllegalArgumentException("Invalid device JSON escape")
                    }
                    output?.append(escaped)
                } else {
                    // Raw characters below U+0020 must be escaped; everything from U+0020 up is
                    // taken as is.
                    require(character.code >= 0x20) { "Unescaped device JSON control" }
                    output?.append(character)
                }
            }
            throw IllegalArgumentException("Unterminated device JSON string")
        }

        private fun unicodeEscape(): Char {
            require(text.length - position >= 4) { "Incomplete device JSON Unicode escape" }
            var result = 0
            repeat(4) {
                val character = text[position++]
                val digit = when (character) {
                    in '0'..'9' -> character - '0'
                    in 'a'..'f' -> character - 'a' + 10
                    in 'A'..'F' -> character - 'A' + 10
                    else -> throw IllegalArgumentException("Invalid device JSON Unicode escape")
                }
                // Example: "00e9" gives digits 0, 0, 14, 9, so result becomes 14 * 16 + 9 = 233,
                // which is U+00E9.
                result = (result shl 4) or digit
            }
            return result.toChar()
        }

        /**
         * Checks the JSON number grammar only; the value is never converted or stored.
         */
        private fun number() {
            val start = position
            // Advances one character while capping the total length of the number.
            fun consume() {
                position += 1
                // The cap counts the sign, digits, point and exponent together, so a 33-character
                // number fails.
                require(position - start <= MAX_NUMBER_CHARS) { "Device JSON number limit" }
            }
            fun digits() {
                require(peek() in '0'..'9') { "Device JSON digit required" }
                while (peek() in '0'..'9') consume()
            }
            if (peek() == '-') consume()
            when (peek()) {
                '0' -> {
                    consume()
                    // "0" and "0.5" pass, while "01" fails.
                    require(peek() !in '0'..'9') { "Leading device JSON zero" }
                }
                in '1'..'9' -> digits()
                else -> throw IllegalArgumentException("Invalid device JSON number")
            }
            if (peek() == '.') {
                consume()
                // At least one digit must follow the point, so "1." fails.
                digits()
            }
            if (peek() == 'e' || peek() == 'E') {
                consume()
                // "1e+5" passes, while "1e" fails in digits.
                if (peek() == '+' || peek() == '-') consume()
                digits()
            }
        }

        private fun literal(value: String) {
            // regionMatches returns false instead of reading past the end. Text after the literal,
            // as in "nullx", fails later at a separator or trailing-data check.
            require(text.regionMatches(position, value, 0, value.length)) { "Invalid device JSON literal" }
            position += value.length
        }

        private fun whitespace() {
            // Only space, LF, CR and tab count as whitespace.
            while (peek() == ' ' || peek() == '\n' || peek() == '\r' || peek() == '\t') position += 1
        }

        private fun expect(value: Char) {
            require(take(value)) { "Invalid device JSON separator" }
        }

        private fun take(value: Char): Boolean {
            if (peek() != value) return false
            position += 1
            return true
        }

        // Returns NUL once the end of the input is reached.
        private fun peek(): Char = text.getOrNull(position) ?: '\u0000'
    }

    private const val MAX_BYTES = 128 * 1024
    private const val MAX_DEPTH = 8
    private const val MAX_NODES = 4096
    private const val MAX_NUMBER_CHARS = 32
}
