package com.taldarix.nightfront.processing

/** Ledger of headers already read, keyed by source, size and modification time. */
interface ImportLedger {
    /**
     * Null unless source, size and modification time all match a stored entry.
     */
    fun lookup(source: String, sizeBytes: Long, modifiedMillis: Long): FrameHeader?
    fun store(source: String, sizeBytes: Long, modifiedMillis: Long, header: FrameHeader)
}
