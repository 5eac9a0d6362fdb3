package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.TransitAudit
import java.io.File

/**
 * The plain-language sentences the photometry flow logs and posts.
 */
object PhotometryMessages {
    /** `photometry<sep><child><sep>`: a folder under the transit's photometry folder. */
    private fun photometryPath(child: String, sep: String): String =
        "photometry$sep$child$sep"

    /** Where the night's masters and calibrated frames are built. */
    fun buildNote(sep: String = File.separator): String =
        "Build this night's masters and 16-bit calibrated frames in PixInsight, in the transit's photometry" +
            "$sep folder"

    /**
     * The note describing a manual AperturePhotometry run: its targets, detection image and output
     * folders.
     */
    fun manualRunNote(sep: String): String =
        "AperturePhotometry by hand: targets ${photometryPath("calibrated", sep)}, " +
            "detection image ${photometryPath("detection", sep)}, " +
            "output ${photometryPath("ap", sep)}, one row per measurement"

    /**
     * [manualRunNote] followed by the reason NightFront cannot run it itself. Null when there is no
     * reason, so the caller can chain on it.
     */
    fun cannotRunHere(reservationError: String?, sep: String = File.separator): String? =
        reservationError?.let { manualRunNote(sep) + " — NightFront cannot run it here: $it" }

    /** The line that announces photometry for [d]'s transit. */
    fun runSummary(d: TransitAudit.AuditReport): String =
        "Photometry ${d.folder.folderName}…"

    /** Why the queue was not run; by default, the host and comparison stars could not be read. */
    fun notRunNote(reason: String?): String =
        "AperturePhotometry not run: ${reason ?: "the reservation's host and comparison stars could not be read"}"

    /** The line shown while the detection image is plate-solved. */
    fun plateSolvingNote(): String = "Plate-solving the detection image"

    /** The sentence the measurement run opens with. */
    fun measuringNote(frameCount: Int): String =
        "Measuring $frameCount calibrated frame${if (frameCount == 1) "" else "s"} in AperturePhotometry"

    /**
     * Lowercase clause with no closing period, worded to follow another sentence's colon.
     */
    fun notSolvedNote(error: String): String =
        "the detection image was not plate-solved: $error"

    fun placementNote(error: String): String =
        "the stars could not be placed on the solved detection image: $error"

    /**
     * The verb follows the count: one star gives "1 comparison star lies", three give "3
     * comparison stars lie".
     */
    fun offImageNote(stars: List<String>): String =
        "${stars.size} comparison star${if (stars.size == 1) " lies" else "s lie"} off the detection " +
            "image and will not be measured: ${stars.joinToString(", ")}"

    /**
     * Repeated catalog errors are collapsed with distinct, so three identical messages appear
     * once.
     */
    fun catalogNote(errors: List<String>): String =
        "AperturePhotometry could not consult its reference catalog (" +
            "${errors.distinct().joinToString("; ")}); every frame was measured, so the run counts as " +
            "complete. Install PixInsight's local Gaia DR3/SP database or go online to restore the " +
            "catalog's reference stars."

    /**
     * The result line a finished AperturePhotometry run reports — complete, complete-with-errors,
     * halted, or cancelled. [what] names the transit.
     */
    fun outcomeNote(what: String, outcome: PhotometryRunner.Outcome): String {
        // Empty when every comparison star was on the image. For two off-image stars the suffix is
        // " (2 comparison stars off the image)".
        val skipped = if (outcome.offImage.isEmpty()) "" else
            " (${outcome.offImage.size} comparison star${if (outcome.offImage.size == 1) "" else "s"} off the image)"
        // Branch order matters: cancellation wins, then listed errors (with any failure appended),
        // then a failure with nothing measured, then a failure after measuring. Moving a branch
        // changes which sentence a mixed outcome gets.
        return when {
            outcome.cancelled -> "AperturePhotometry $what cancelled: ${outcome.failure}"
            outcome.errors.isNotEmpty() -> {
                // At most three errors are listed; the calibrated frames are kept.
                val n = outcome.errors.size
                "AperturePhotometry $what reported $n error${if (n == 1) "" else "s"}: " +
                    "${outcome.errors.take(3).joinToString("; ")} — calibrated frames kept$skipped" +
                    (outcome.failure?.let { "; $it" } ?: "")
            }
            // A null measured count alongside a failure means no frame count can be reported, so
            // the run is called stopped rather than partly measured.
            outcome.measured == null && outcome.failure != null -> "AperturePhotometry $what stopped: ${outcome.failure}"
            // This branch is reached only when measured is non-null, because a null count with a
            // failure is taken by the branch above.
            outcome.failure != null ->
                "AperturePhotometry $what — measured ${outcome.measured ?: outcome.frames} frames$skipped, but ${outcome.failure}"
            else -> "AperturePhotometry $what — done: ${outcome.measured ?: outcome.frames} frames measured$skipped"
        }
    }

    /** True when [d]'s stage is finished: the AP folder reads Complete, or the calibrated frames
     *  are already removed. */
    fun isFinished(d: TransitAudit.AuditReport): Boolean =
        d.calibratedRemoved() || d.state == TransitAudit.ApState.COMPLETE

    /** The note a Clean up confirmation shows: the current calibrated folder's count. Null when
     *  there is nothing to clean. */
    fun cleanupNote(d: TransitAudit.AuditReport, sep: String = File.separator): String? = when {
        // Tested before the count, so a transit whose calibrated frames are already removed always
        // gets this note.
        d.calibratedRemoved() -> "measured · calibrated${sep} removed"
        // No calibrated frames means nothing to clean, so the caller gets null.
        d.calibratedFiles() == 0 -> null
        d.state == TransitAudit.ApState.ERRORS ->
            "${d.calibratedFiles()} calibrated · AP reported errors"
        else -> "${d.calibratedFiles()} calibrated"
    }

    /** What the queue tells you about a gated transit. Null when nothing is missing. */
    fun queueNote(d: TransitAudit.AuditReport, actionLabel: String = "Calibrate"): String? =
        if (d.messages.isEmpty()) null
        else "${d.folder.folderName}: ${d.messages.joinToString("; ")}, then $actionLabel."

    /** The line that opens a photometry stage: which transit, which stage. */
    fun startNote(d: TransitAudit.AuditReport, stageName: String): String =
        "$stageName ${d.folder.folderName}…"

    fun masterBuildNote(d: TransitAudit.AuditReport, sep: String = File.separator): String =
        "Building ${d.copies.size} master${if (d.copies.size == 1) "" else "s"} into " +
            photometryPath("masters", sep)

    /**
     * The "(G channel)" suffix appears only for G-channel transits.
     */
    fun calibratingNote(d: TransitAudit.AuditReport, sep: String = File.separator): String =
        "Calibrating ${d.lights.size} light${if (d.lights.size == 1) "" else "s"} into " +
            "${photometryPath("calibrated", sep)}${if (d.jobs.any { it.debayer }) " (G channel)" else ""}"

    /** The refusal when the transit selected at tap time is no longer listed. */
    fun missingTransitNote(target: String, stageName: String = "Calibrate"): String =
        "$stageName $target did not run: the transit is no longer listed — nothing was changed."

    /** The outcome line the calibration stage logs — complete, halted, or cancelled. */
    fun calibrationOutcomeNote(
        target: String,
        outcome: PhotometryPipeline.Outcome,
        stageName: String
    ): String = when {
        // Cancellation is checked before failure, so a cancelled run never gets the "press again"
        // advice.
        outcome.cancelled -> "$stageName $target cancelled: ${outcome.failure}"
        // The text tells the user that pressing the stage again finishes the work.
        outcome.failure != null ->
            "$stageName $target stopped: ${outcome.failure}. Press it again to finish."
        else -> "$stageName $target — calibrated: ${outcome.mastersBuilt} masters, " +
            "${outcome.calibrated} frames, detection image ${outcome.detection?.fileName}"
    }

    /** The refusal when the transit is audit-blocked. */
    fun blockedNote(target: String, blockers: List<String>, stageName: String): String =
        "$stageName $target did not run: ${blockers.joinToString("; ")} — nothing was changed."

    /** The note the removal stage logs — all removed, partially kept, nothing to remove, or
     *  incomplete. [removed]/[kept] are the calibrated-folder counts. */
    fun removalNote(target: String, result: TransitAudit.Removal): String? =
        when {
            // An error takes precedence over the counts, even when some frames were removed.
            result.failure != null ->
                "$target: calibrated frames not all removed after AperturePhotometry — " +
                    result.failure
            // Nothing removed and nothing kept gives null, so no note is logged.
            result.removed == 0 && result.kept == 0 -> null
            // Kept frames are ones not written by NightFront and are left in place.
            result.kept > 0 ->
                "$target: AperturePhotometry done — ${result.removed} calibrated frames removed, " +
                    "${result.kept} not NightFront's and kept"
            else ->
                "$target: AperturePhotometry done — ${result.removed} calibrated frames removed; " +
                    "masters, detection image and CSVs kept"
        }
}
