package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.BatchOutcomes
import com.taldarix.nightfront.processing.TargetRanking

/**
 * The project line's decision.
 */
object ProjectLineBuilder {

    /**
     * Decides the line's text and tone from the row's context. Precedence:
     * the note (NOTE), the project's message (WARNING), the project's own
     * outcome (failure→WARNING, skipped/incomplete→NOTE, success→NOTE), the
     * best folder's summary (NORMAL), no-folder-yet (NORMAL), an empty NOTE.
     * Scoped to the project's own folder — another project's outcome cannot
     * reach this row.
     */
    @Suppress("LongParameterList")
    fun buildLine(
        projectFolder: String,
        folders: List<ProjectLineFolder>,
        results: List<BatchOutcomes.Outcome>,
        rootIsSet: Boolean,
        planned: Boolean,
        note: String?,
        messages: Map<String, String>,
    ): ProjectLine {
        // The pick runs before any early return, so note and outcome lines still report whether a
        // folder exists.
        val best = TargetRanking.pickBest(folders) { it.toFolderRecord() }
        val indexed = best != null
        // Any non-null note wins, including an empty one.
        if (note != null) return ProjectLine(note, ProjectLine.Tone.NOTE, indexed)

        // A message for this project folder comes next, as a warning.
        val messageFor = messages[projectFolder]
        if (messageFor != null) {
            return ProjectLine(messageFor, ProjectLine.Tone.WARNING, indexed)
        }

        // Run outcome, scoped to this project's folder: failures outrank
        // skips, which outrank successes; equal tiers pass through in order.
        val own = results.filter { it.projectFolder == projectFolder }
        // For example, own outcomes [Success, Skipped, Failure] pick the Failure, which shows as a
        // WARNING.
        val outcome =
            own.firstOrNull { it is BatchOutcomes.Failure }
                ?: own.firstOrNull { it is BatchOutcomes.Skipped || it is BatchOutcomes.Incomplete }
                ?: own.firstOrNull { it is BatchOutcomes.Success }
        // Outcomes of any other kind are never picked, so the line falls through to the folder
        // summary.
        if (outcome != null) {
            val tone =
                if (outcome is BatchOutcomes.Failure) ProjectLine.Tone.WARNING else ProjectLine.Tone.NOTE
            return ProjectLine(outcome.text, tone, indexed)
        }

        // Folder summary: the picked folder's path, its lights and what is
        // left to calibrate.
        if (best != null) {
            val path = TargetRanking.pathFor(best.status, best.name)

            val parts = buildList {
                add(path)
                // For example, 1 light with nothing left gives "path · 1 light", and 12 lights
                // with 3 left give "path · 12 lights · 3 to calibrate".
                add("${best.lights} light${if (best.lights == 1) "" else "s"}")
                if (best.toCalibrate > 0) add("${best.toCalibrate} to calibrate")
            }
            return ProjectLine(parts.joinToString(" · "), ProjectLine.Tone.NORMAL, true)
        }

        // No folder yet: neutral copy that names why.
        if (!rootIsSet) return ProjectLine("No folder yet · no Projects root", ProjectLine.Tone.NORMAL, false)
        if (planned) return ProjectLine("No folder yet", ProjectLine.Tone.NORMAL, false)

        // Fallback: an empty NOTE.
        return ProjectLine("", ProjectLine.Tone.NOTE, false)
    }

    /** The picker's view of a folder. */
    private fun ProjectLineFolder.toFolderRecord(): TargetRanking.TargetFacts =
        TargetRanking.TargetFacts(status, indexed, lights, name)
}
