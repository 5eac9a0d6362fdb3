package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.PixInsightCapabilities
import com.taldarix.nightfront.processing.Version2

// Processing lines: the PixInsight version note, the drive preflight and the cleanup
// confirmation.
object ProcessingMessages {

    fun pixInsightVersionNote(version: Version2?): String {
        val caps = PixInsightCapabilities(version)
        // A null version is checked first, so an unknown version always gets the 1.9.4 note, never
        // a too-old message.
        return when {
            version == null ->
                "PixInsight version unknown: it runs with 1.9.4 settings."
            // A too-old message from caps takes the place of the plain version line.
            caps.getVersionTooOldMessage() != null ->
                "⚠️ ${caps.getVersionTooOldMessage()}"
            else -> "PixInsight $version."
        }
    }

    // The drive preflight's not-set reason.
    fun driveNotSetNote(warning: String): String =
        "not set: $warning on the system drive (a stack can need tens of GB)"

    // The cleanup confirmation's consequence line: what is removed, what never is.
    fun cleanupNote(frames: Int, gb: String): String =
        "Removes $frames intermediate frame file(s), freeing about $gb GB.\n\n" +
            "Scripts, logs and every run result are kept: calibration and stacking history is untouched.\n" +
            "Frames you asked to keep are removed too."
}
