package com.taldarix.nightfront.ui

import com.taldarix.nightfront.ninalog.ScoreCalculator

/** Where the reading of a folder is up to; the UI paints from it. */
sealed class SessionState2 {
    /**
     * Idle comes before any read. Running lasts while one is under way.
     */
    data object IdleState : SessionState2()
    data object RunningState : SessionState2()

    /** A finished read: its result, the rig labels behind the subs, and the problems noted along the way. */
    data class DoneState(
        val read: ScoreCalculator.ReadResult,
        val rigs: List<String>,
        val problems: List<String>
    ) : SessionState2()

    /** Nothing to read — a note, not an error. */
    data class NothingToReadState(val note: String) : SessionState2()
    /**
     * Failed carries a message to show; NothingToRead carries only a note.
     */
    data class FailedState(val message: String) : SessionState2()
}
