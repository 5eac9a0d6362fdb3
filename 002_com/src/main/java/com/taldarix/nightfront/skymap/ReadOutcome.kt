package com.taldarix.nightfront.skymap

/** The outcome of reading an image file. */
sealed interface ReadOutcome {
    /** The read failed; [source] tells the kind of failure. */
    class Failed(val source: FailureKind, val message: String) : ReadOutcome

    /** The read was cancelled. */
    data object Cancelled : ReadOutcome

    /** The file was decoded: its dimensions and the reader that decoded it. */
    class Decoded(
        private val fileWidth: Int,
        private val fileHeight: Int,
        private val readerClass: String,
    ) : ReadOutcome
}
