package com.taldarix.nightfront.processing

/** Result of reading a header. */
sealed class HeaderResult {
    data class Ok(val header: RawHeader) : HeaderResult()
    /**
     * A failure carries only a reason text, never a partial header.
     */
    data class Failed(val reason: String) : HeaderResult()
}
