package com.taldarix.nightfront.ui.sky

/** Outcomes for the framing UI: a note to show, or a request awaiting confirmation. */
internal sealed interface FrameCommand {
    /**
     * done defaults to false unless the caller marks it.
     */
    data class Said(val note: String, val done: Boolean = false) : FrameCommand
    /**
     * Holds the request until the user confirms it.
     */
    data class Confirm(val pending: FramingRequest) : FrameCommand
}
