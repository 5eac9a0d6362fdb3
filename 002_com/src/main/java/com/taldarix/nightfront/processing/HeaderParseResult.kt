package com.taldarix.nightfront.processing

/** The outcome of header parsing; [Ok.dataOffsetBytes] positions past the END card's padding. */
internal sealed class HeaderParseResult {
    /**
     * From the reader, the offset counts whole 2880-byte blocks.
     */
    data class Ok(
        val header: RawHeader,
        val dataOffsetBytes: Long,
    ) : HeaderParseResult()

    data class Failed(val reason: String) : HeaderParseResult()
}
