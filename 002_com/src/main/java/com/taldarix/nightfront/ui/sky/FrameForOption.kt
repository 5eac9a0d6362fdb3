package com.taldarix.nightfront.ui.sky

/**
 * The picker model: one session's facts and the status worked out from
 * them. A frame that can't be written is still listed, with a status
 * saying why.
 */
data class FrameForOption(val facts: FrameTabFacts, val status: FrameTabState) {
    /** The session's frame id. */
    val frameName: String
        get() = facts.id

    /** Whether this option's changes may be written at all. */
    val isWritable: Boolean get() = status == FrameTabState.WRITABLE

    /** The one-line status text for this option. */
    fun describe(): String = UiMessages.configStatusLine(facts, status)
}
