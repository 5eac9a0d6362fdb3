package com.taldarix.nightfront.processing

/** The outcome of a sequence request: the sequence, or the reason it failed. */
sealed class SeqResult {
    data class Ok(val sequence: SirilSequence) : SeqResult()
    /**
     * Failure carries only a text reason and no sequence.
     */
    data class Failed(val reason: String) : SeqResult()
}
