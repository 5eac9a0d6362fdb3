package com.taldarix.nightfront.processing

/** Something that runs suspending processing work. */
interface ProcessingStep {
    /** Whether this step can run work. */
    val isAvailable: Boolean

    /** A short name for display. */
    val displayName: String

    /** Runs [block] under [label] and returns its result. */
    suspend fun <T> runSuspending(label: String, block: suspend () -> T): T
}
