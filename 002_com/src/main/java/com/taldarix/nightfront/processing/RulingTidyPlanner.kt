package com.taldarix.nightfront.processing

import java.io.File
import java.nio.file.Path

/**
 * Confirmation and reminder copy for tidying the folders of object-name rulings.
 *
 * [planTidy] announces the frame-removal hazard: a ledger row written before the tidy names the
 * calibrated copy's OLD folder.
 */
object RulingTidyPlanner {
    /**
     * Confirmation copy for a folder tidy: `title` + `lines`, `confirmLabel` null when there is
     * nothing to confirm or move.
     */
    data class Confirmation(
        val title: String,
        val lines: List<String>,
        val confirmLabel: String?,
    )

    /**
     * The reminder shown while rulings still have their own folders: each of the `pending`
     * outliers in sorted order, as its current spelling → the canonical [names] records for it.
     * Null when there is nothing to remind about.
     */
    fun describeRulings(
        pending: Set<String>,
        names: ProjectObjectNames,
        entries: List<ObjectNameTally>,
    ): String? {
        /**
         * An empty set yields no reminder at all, not an empty sentence.
         */
        if (pending.isEmpty()) return null
        /**
         * Sorting fixes the order, so the same rulings always read the same however the set
         * iterates.
         */
        val list = pending.sorted().joinToString(", ") { describeRulingTarget(entries, names, it) }
        /**
         * Noun and verb agree with the count: one ruling "still has its", two or more "still have
         * their".
         */
        val noun = if (pending.size == 1) "An object-name ruling" else "${pending.size} object-name rulings"
        val verb = if (pending.size == 1) "still has its" else "still have their"
        /**
         * Folder names are shown with the platform separator, e.g. "Originals/" on macOS.
         */
        return "$noun ($list) $verb own folder under Originals${File.separator} or Calibrated${File.separator}. " +
            "The stack already honors the ruling; until the folders are tidied, " +
            "new frames of that name are still filed under the old name."
    }

    /**
     * Confirmation copy for a tidy of [rigFolder]'s folders, from the scanner's `outcome`; the
     * `entries` only supply the displayed spellings. Counts moved files, names the folders and
     * panels, refused rulings, the rejected-folder note, and the nothing-to-move finals.
     */
    fun planTidy(
        rigFolder: String,
        outcome: RulingFolderTidier.TidyResult,
        entries: List<ObjectNameTally>,
    ): Confirmation = when (outcome) {
        is RulingFolderTidier.TidyResult.Blocked ->
            Confirmation("$rigFolder's folders cannot be tidied yet", listOf(outcome.reason), null)
        is RulingFolderTidier.TidyResult.Correction -> {
            val lines = mutableListOf<String>()
            // One line per planned ruling, each naming its file count and the folders the files
            // leave.
            for (plan in outcome.planned) {
                // Path is Iterable<Path>: checks each name element of the source path.
                val used = plan.moves.any { move -> move.from.any { it.toString().equals("rejected", ignoreCase = true) } }
                lines += "\"${currentNameFor(plan.outlier, entries)}\" → ${plan.panel}: " +
                    "${plan.moves.size} file(s) move from " +
                    "${plan.oldFolders.joinToString(" and ") { folderLabel(it) }} into ${plan.panel}'s folders" +
                    (if (used) " (a rejected${File.separator} folder included)" else "") + "."
            }
            // Refused rulings are listed after the planned ones, whether or not anything moves.
            for (issue in outcome.refused) {
                lines += "\"${currentNameFor(issue.outlier, entries)}\" → ${issue.canonical}: refused — ${issue.reason}."
            }
            when {
                // With no moves the label stays null; refusals alone switch the title to "cannot
                // be tidied".
                outcome.isNoop -> {
                    // The "already match" line is added only when nothing was refused, so it never
                    // contradicts a refusal line.
                    if (outcome.refused.isEmpty()) lines += "Nothing to tidy — every ruling's folders already match."
                    Confirmation(
                        if (outcome.refused.isEmpty()) "Nothing to tidy in $rigFolder"
                        else "$rigFolder's folders cannot be tidied",
                        lines,
                        null,
                    )
                }
                else -> {
                    // These caveats appear only when files actually move.
                    lines +=
                        "Nothing is re-calibrated: each calibrated copy moves with its original, " +
                            "and the review and stacking records stay with the frames. No FITS header is edited."
                    lines +=
                        "Nothing is overwritten — a file that appears at a destination before the move runs " +
                            "is renamed with a _2 suffix instead."
                    // This warning mirrors the hazard named in the object's own description; keep
                    // both in step.
                    lines +=
                        "⚠️ A frame-removal ledger row written before this tidy names the calibrated copy's OLD folder. " +
                            "Stack again before removing frames from an earlier stack's ledger."
                    lines += "Afterwards, new frames with these names are organized and calibrated straight into the panel's folders."
                    // The title counts planned rulings while the button counts outcome.moves, so
                    // the two numbers can differ.
                    Confirmation(
                        "Tidy $rigFolder's folders for ${outcome.planned.size} ruling(s)?",
                        lines,
                        "Move ${outcome.moves.size} file(s)",
                    )
                }
            }
        }
    }

    /**
     * The merge rulings among `decisions` whose canonical differs from the one [names] records,
     * each paired with the target [ProjectObjectNames.resolveCopyTarget] resolves from the
     * `observed` folder names; rulings without such a target are left out. Sorted by outlier;
     * empty when `observed` is null.
     */
    fun findRenamedRulings(
        names: ProjectObjectNames,
        decisions: Map<String, ObjectNameDecision>,
        observed: List<String>?,
    ): List<Pair<String, String>> {
        // A null observed list means nothing can be resolved, so nothing is reported.
        if (observed == null) return emptyList()
        return decisions.mapNotNull { (ruling, decision) ->
            val merge = decision as? ObjectNameDecision.MergeInto ?: return@mapNotNull null
            // A ruling key that does not classify to an outlier is skipped.
            val outlier = ProjectObjectNames.toKey(ruling) ?: return@mapNotNull null
            // A canonical already recorded in names needs no rename note.
            if (names.mergeInto[outlier] == merge.canonical) return@mapNotNull null
            val resolved =
                ProjectObjectNames.match(outlier, merge.canonical, observed) as? CopyTarget.ExactMatch
                    ?: return@mapNotNull null
            // Pairs are sorted by outlier, so the note lists them in a stable order.
            outlier to resolved.name
        }.sortedBy { it.first }
    }

    /**
     * The project-card note for [findRenamedRulings]'s pairs → the "…still sit in their old
     * folder(s)…" copy, or null when `tidiable` is empty.
     */
    fun describeUsedRulings(
        tidiable: List<Pair<String, String>>,
        observed: List<ObjectNameTally>,
    ): String? {
        if (tidiable.isEmpty()) return null
        val list = tidiable.joinToString(", ") { describeRulingPair(observed, it) }
        return "This stack used the ruling(s) $list; the frames still sit in their old folder(s) " +
            "— use Tidy folders… on the project card to move them."
    }

    /** "Name → canonical" for the reminder line, "?" when [names] records no canonical. */
    private fun describeRulingTarget(
        entries: List<ObjectNameTally>,
        names: ProjectObjectNames,
        outlier: String,
    ): String = "\"${currentNameFor(outlier, entries)}\" → ${names.mergeInto[outlier] ?: "?"}"

    /**
     * The outlier's displayed spelling: among the entries classifying to it, the one with the most
     * frames (ties go to the alphabetically first name); the outlier itself when there is none.
     */
    private fun currentNameFor(
        outlier: String,
        entries: List<ObjectNameTally>,
    ): String =
        entries.filter { ProjectObjectNames.toKey(it.name) == outlier }
            .maxWithOrNull(compareBy<ObjectNameTally> { it.frames }.thenByDescending { it.name })
            ?.name ?: outlier

    /** "Parent/Leaf/" for a folder path, leaving out whichever name is missing. */
    private fun folderLabel(path: Path): String {
        // fileName is null for a root path, so a bare root yields just the separator.
        val leaf = path.fileName?.toString()
        // A single-name path has no parent, so "M31" gives "M31/" and "Originals/M31" gives
        // "Originals/M31/".
        val parent = path.parent?.fileName?.toString()
        return listOfNotNull(parent, leaf).joinToString(File.separator) + File.separator
    }

    /** "outlier → canonical" for the note copy. */
    private fun describeRulingPair(
        observed: List<ObjectNameTally>,
        pair: Pair<String, String>,
    ): String = "\"${currentNameFor(pair.first, observed)}\" → ${pair.second}"
}
