package com.taldarix.nightfront.ui

/** The outcomes of stamping a config for a move bundle ([ConfigStamper]). */
internal object HorizonFrames {
    sealed interface HorizonFrameResult : ConfigStamper.StampOutcome {
        /** The file was changed; [message] goes into the bundle's notes. */
        data class Resolved(val message: String) : HorizonFrameResult

        /** The file could not be stamped; [message] says why. */
        data class Partial(val message: String) : HorizonFrameResult

        data object Unchanged : HorizonFrameResult
    }
}
