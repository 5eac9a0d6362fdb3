package com.taldarix.nightfront.processing

/**
 * Decompresses one lz4 *raw block*. The block carries no header: a caller supplies the
 * exact compressed bytes and an output buffer to fill.
 *
 * lz4 raw-block sequences: a token byte whose high nibble is the literal length and low
 * nibble the match length minus 4 (each `15` means more length bytes follow, summed
 * until a byte is not `0xFF`); the literal run; then — except after the trailing
 * literals — a 16-bit little-endian match offset. When the match overlaps its own
 * output (offset smaller than the length) it is copied byte by byte, so earlier bytes
 * are replicated. Ranges and offsets are validated, so malformed input throws
 * [Lz4FormatException] instead of reading or writing out of bounds.
 */
object Lz4BlockDecoder {

    /**
     * Decompresses the block at `input[inputOffset until inputOffset + inputSize]` into
     * `output[outputOffset...]`, returning the byte count produced.
     */
    fun decompressBlock(
        input: ByteArray,
        inputOffset: Int,
        inputSize: Int,
        output: ByteArray,
        outputOffset: Int,
    ): Int {
        require(inputOffset >= 0 && inputSize >= 0 && inputOffset + inputSize <= input.size) {
            "source range $inputOffset..${inputOffset + inputSize} is outside a ${input.size}-byte array"
        }
        // outputOffset may equal output.size; then any non-empty output throws later.
        require(outputOffset in 0..output.size) {
            "destination offset $outputOffset is outside a ${output.size}-byte array"
        }

        var ip = inputOffset
        val iEnd = inputOffset + inputSize
        var op = outputOffset

        while (ip < iEnd) {
            val token = input[ip++].toInt() and 0xFF

            var literalLength = token ushr 4
            // A nibble of 15 adds extension bytes until one is below 0xFF. Example: 0xFF, 0x05
            // gives 15 + 255 + 5 = 275.
            if (literalLength == 15) {
                do {
                    if (ip >= iEnd) throw Lz4FormatException(
                        "truncated literal length at input byte $ip",
                    )
                    val extra = input[ip++].toInt() and 0xFF
                    literalLength += extra
                } while (extra == 0xFF)
            }
            if (literalLength > 0) {
                // Bounds are checked before arraycopy, so bad lengths raise Lz4FormatException
                // rather than IndexOutOfBoundsException.
                if (ip + literalLength > iEnd) throw Lz4FormatException(
                    "literal run of $literalLength overruns the input at byte $ip",
                )
                if (op + literalLength > output.size) throw Lz4FormatException(
                    "literal run of $literalLength overruns the output at byte $op",
                )
                System.arraycopy(input, ip, output, op, literalLength)
                ip += literalLength
                op += literalLength
            }

            // The final sequence carries literals only (its bytes run to the end of the block).
            if (ip == iEnd) break

            if (ip + 2 > iEnd) throw Lz4FormatException("truncated match offset at input byte $ip")
            // Little-endian: bytes 0x10, 0x00 give offset 16.
            val matchOffset = (input[ip].toInt() and 0xFF) or ((input[ip + 1].toInt() and 0xFF) shl 8)
            ip += 2
            // Offset 0 would point at the byte about to be written, which does not exist yet.
            if (matchOffset == 0) throw Lz4FormatException("zero match offset at input byte ${ip - 2}")

            var matchLength = token and 0x0F
            if (matchLength == 15) {
                do {
                    if (ip >= iEnd) throw Lz4FormatException(
                        "truncated match length at input byte $ip",
                    )
                    val extra = input[ip++].toInt() and 0xFF
                    matchLength += extra
                } while (extra == 0xFF)
            }
            // Stored lengths exclude the 4-byte minimum. A low nibble of 0 means 4 bytes, and 15
            // plus extensions means 19 or more.
            matchLength += 4 // MINMATCH

            val matchPosition = op - matchOffset
            // A match may reference only bytes this call produced, never output contents before
            // outputOffset.
            if (matchPosition < outputOffset) throw Lz4FormatException(
                "match offset $matchOffset reaches before the start of the block",
            )
            if (op + matchLength > output.size) throw Lz4FormatException(
                "match of $matchLength overruns the output at byte $op",
            )
            // With overlap, byte-by-byte copying repeats data. Offset 1 with length 5 writes the
            // previous byte five times. arraycopy copies as if through a temporary buffer and
            // would not repeat.
            if (matchOffset < matchLength) {
                for (i in 0 until matchLength) output[op + i] = output[matchPosition + i]
            } else {
                System.arraycopy(output, matchPosition, output, op, matchLength)
            }
            op += matchLength
        }

        // This is the count of bytes written, not the final position in output.
        return op - outputOffset
    }
}
