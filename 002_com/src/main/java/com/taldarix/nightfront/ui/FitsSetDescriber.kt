/*
 * Turns the planner's decisions about one FitsSet into the strings the view shows: breadcrumbs,
 * per-kind summaries, a status, a grouped operation list, and progress and result lines. The
 * summary functions return pairs. The first value is the headline; the second is an optional
 * detail, or null when there is no detail to show. planOperations sorts the planned FileAction
 * steps into a fixed sequence of plain Operation lines. stepProgress and resultMessage then
 * describe a run of those steps and its Outcome.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.CalibrationPlanner3
import com.taldarix.nightfront.processing.CalibrationPlanner3.Completeness
import com.taldarix.nightfront.processing.CalibrationPlanner3.FileAction
import com.taldarix.nightfront.processing.ImageGrouping.FitsSet
import com.taldarix.nightfront.processing.CalibrationPlanner3.Outcome
import com.taldarix.nightfront.processing.CalibrationPlanner3.PickAction
import com.taldarix.nightfront.processing.FrameKind
import com.taldarix.nightfront.processing.LightGroupKey
import java.io.File
import java.nio.file.Path

/**
 * The texts the "Make FITS set" view shows.
 *
 * The decisions themselves belong to [CalibrationPlanner3]; these functions only put them
 * into words. Optional pieces simply drop out of a line when there is nothing to say.
 */
object FitsSetDescriber {

    /** Notice for a control that is disabled while another task runs. */
    fun unavailableWhile(occupier: String): String =
        "Unavailable while $occupier — this re-enables itself when it finishes."

    /** Breadcrumb of the given entries under a "Transits\" chip. */
    fun transitsLabel(entries: List<String>): String =
        (listOf("Transits\\") + entries).joinToString(" · ")

    /** Breadcrumb for a folder under "Archive\". */
    fun archiveLabel(archive: String): String = "Archive\\$archive"

    /**
     * Filters come from the groups, uppercased and made distinct, so "ha" and "Ha" both show as
     * "HA". The rotation comes from the first light that has one. For example, 12.345 renders as
     * "HA · rotation 12.35°".
     */
    fun filterSummary(f: FitsSet): String {
        val filters = f.groups.mapNotNull { it.filter?.uppercase() }.distinct()
            .ifEmpty { listOf("no filter") }
        val rotation = f.lights.firstNotNullOfOrNull { it.objectRotDeg }
        return filters.joinToString("/") +
            rotation?.let { " · rotation %.2f°".format(it) }.orEmpty()
    }

    /**
     * groupBy keeps first-seen order, so exposures appear in the order the lights first show them.
     * Lights with no exposure form their own "N × ? s" group.
     */
    fun exposureGroups(f: FitsSet): String {
        if (f.lights.isEmpty()) return "none"
        return f.lights.groupBy { it.exposureSec }
            .entries.joinToString(" + ") { (sec, frames) ->
                "${frames.size} × ${sec?.let { CalibrationPlanner3.formatDuration(it) } ?: "? s"}"
            }
    }

    /** "2 matching" / "none matching", then what is done with them and how many days
     *  they are from the lights. */
    fun matchSummary(f: FitsSet): Pair<String, String?> {
        // When no flats match, the detail lists the recorded misses, or is null when there are
        // none.
        if (f.flats.isEmpty()) {
            val miss = f.flatMisses.joinToString(" / ")
            return "none matching" to miss.ifEmpty { null }
        }
        // Only IN_PLACE and COPY picks are named in the detail, while the headline counts every
        // flat. For example, two in place and one copied gives "3 matching" with "2 in place · 1
        // to copy in".
        val inPlace = f.flats.count { it.action == PickAction.IN_PLACE }
        val copied = f.flats.count { it.action == PickAction.COPY }
        val parts = buildList {
            if (inPlace > 0) add("$inPlace in place")
            if (copied > 0) add("$copied to copy in")
        }.joinToString(" · ")
        val stale = f.staleFlatDays?.let { " · $it days from the lights" }.orEmpty()
        return "${f.flats.size} matching" to "$parts$stale"
    }

    /** A group's duration first, then the rest of its description. */
    private fun frameDetail(group: LightGroupKey): String =
        listOfNotNull(group.exposureSec?.let { CalibrationPlanner3.formatDuration(it) },
            CalibrationPlanner3.describeFilter(group)).joinToString(", ")

    /**
     * The checks run in order: no groups, darks held, darks missing, then the found case. Only the
     * found case carries a FITS status detail.
     */
    fun darksSummary(f: FitsSet): Pair<String, String?> {
        if (f.groups.isEmpty()) return "—" to null
        if (FrameKind.DARK in f.held) return "kept (not read)" to null
        if (f.missingDarks.isNotEmpty()) {
            // Each entry is a group's duration followed by its filter description; distinct
            // collapses groups that read the same.
            val needs = f.missingDarks.map(::frameDetail).distinct().joinToString(" / ")
            return "no $needs" to null
        }
        val need = "${f.darks.size} · " +
            f.groups.map(::frameDetail).distinct().joinToString(" / ")
        return "✓ $need" to fitsStatus(f.darkLibrary)
    }

    /**
     * This mirrors darksSummary, but bias needs are described by filter alone, with no exposure.
     */
    fun biasesSummary(f: FitsSet): Pair<String, String?> {
        if (f.groups.isEmpty()) return "—" to null
        if (FrameKind.BIAS in f.held) return "kept (not read)" to null
        if (f.missingBiases.isNotEmpty()) {
            return "no " + f.missingBiases
                .map(CalibrationPlanner3::describeFilter).distinct().joinToString(" / ") to null
        }
        val need = "${f.biases.size} · " +
            f.groups.map(CalibrationPlanner3::describeFilter).distinct().joinToString(" / ")
        return "✓ $need" to fitsStatus(f.biasLibrary)
    }

    /** How many of a kind's FITS files already exist. */
    private fun fitsStatus(count: CalibrationPlanner3.FileCount): String = when {
        // The branch order matters. A kind with nothing expected reads as done before library or
        // partial counts are considered.
        count.total == 0 -> "FITS ✓"
        count.library -> "FITS ✓ (library)"
        count.present == 0 -> "FITS not made yet"
        else -> "FITS ${count.present} of ${count.total}"
    }

    /** One word for the set and, unless it is complete, the per-kind counts and
     *  superseded-file counts behind that word. */
    fun setStatus(f: FitsSet): Pair<String, String?> {
        // Only the complete head carries a number, and a complete set returns no detail.
        val head = when (f.status) {
            Completeness.EMPTY -> "empty"
            Completeness.PARTIAL -> "partial"
            Completeness.COMPLETE -> "complete · ${f.totalPresent} files"
        }
        if (f.status == Completeness.COMPLETE) return head to null
        // A held kind says it was kept. A kind with counts shows present/total, but only when the
        // set expects any files. A kind absent from fitsSet is left out. Replace and superseded
        // counts are appended after the kinds.
        val parts = listOf(
            FrameKind.LIGHT to "lights",
            FrameKind.FLAT to "flats",
            FrameKind.DARK to "darks",
            FrameKind.BIAS to "biases"
        ).mapNotNull { (kind, label) ->
            if (kind in f.held) "$label kept (not read)"
            else if (f.totalExpected != 0)
                f.fitsSet[kind]?.let { "$label ${it.present}/${it.total}" }
            else null
        } + listOfNotNull(
            f.keptPaths.takeIf { it.isNotEmpty() }?.let { "${it.size} to replace" },
            f.countPicks.takeIf { it > 0 }?.let { "$it superseded" },
            f.keptUnread.takeIf { it > 0 }?.let { "$it superseded kept (frames not read)" },
            f.keptForeign.takeIf { it > 0 }?.let { "$it not NightFront's, kept" })
        // An empty detail becomes null, so the caller can tell there is nothing to add.
        return head to parts.joinToString(" · ").ifEmpty { null }
    }

    /** What still blocks the set, or null when nothing does. */
    fun pendingSteps(f: FitsSet): String? =
        f.blocked.takeUnless { it.isEmpty() }?.let {
            "${f.transit.title}: ${it.joinToString("; ")}, then Make FITS set."
        }

    fun confirmPrompt(f: FitsSet): String = "Make FITS set for ${f.transit.title}, ${f.transit.subtitle}?"

    /**
     * The pending steps grouped into plain operations, one line each.
     */
    fun planOperations(f: FitsSet, repoRoot: java.nio.file.Path?): List<Operation> {
        val ops = mutableListOf<Operation>()
        // This is a display string, not a Path. For a folder "T1" on a system using "/", it reads
        // "T1/fits/".
        val fits = f.transit.folder + "${File.separator}fits${File.separator}"
        // All Gather steps fold into one "Copy" line of flats, whose sources are their parent
        // folders shown relative to repoRoot.
        f.steps.filterIsInstance<FileAction.Gather>().takeIf { it.isNotEmpty() }?.let { g ->
            val from = folderList(g.map { it.from }, repoRoot)
            ops += Operation("Copy", "${flatCount(g.size)} into " +
                "${f.transit.folder} from $from", g.size)
        }
        val date = f.transit.dir
        val convert = f.steps.filterIsInstance<FileAction.Convert>()
        // Convert steps are split by whether their target lies under the transit's dir. Those
        // under it and not replacing are the transit's own lights and flats. Those outside go to
        // the shared dark and bias folders.
        convert.filter { it.to.startsWith(date) && !it.replaces }
            .takeIf { it.isNotEmpty() }
            ?.let { ops += Operation("Convert", "lights and flats into $fits", it.size) }
        convert.filter { !it.to.startsWith(date) && !it.replaces }
            .takeIf { it.isNotEmpty() }
            ?.let {
                ops += Operation("Convert once", "darks and biases into their " +
                    "folders' fits${File.separator}, for every later transit too", it.size)
            }
        // Replacing converts outside the transit become "Convert again". Replacing converts inside
        // the transit are counted under "Replace" below.
        convert.filter { !it.to.startsWith(date) && it.replaces }
            .takeIf { it.isNotEmpty() }
            ?.let { again ->
                val kinds = folderList(again.map { it.to }, repoRoot)
                ops += Operation("Convert again", "darks and biases re-shot since NightFront " +
                    "converted them, in $kinds: ${fileNameList(again.map { it.to })}", again.size)
            }
        (f.darkLibrary.present + f.biasLibrary.present).takeIf { it > 0 }
            ?.let {
                ops += Operation("Skip", "darks and biases already in their fits" +
                    File.separator, it)
            }
        f.steps.filterIsInstance<FileAction.Copy>().filter { !it.replaces }
            .takeIf { it.isNotEmpty() }
            ?.let { ops += Operation("Copy", "FITS into $fits", it.size) }
        // This catches any step kind marked replaces whose target is under the transit's dir,
        // whether Convert or Copy.
        f.steps.filter { it.replaces && it.to.startsWith(date) }.takeIf { it.isNotEmpty() }
            ?.let {
                ops += Operation("Replace", "FITS NightFront wrote in $fits, written again " +
                    "from the frames the transit uses now: " +
                    fileNameList(it.map(FileAction::to)), it.size)
            }
        f.steps.filterIsInstance<FileAction.Remove>().takeIf { it.isNotEmpty() }
            ?.let {
                ops += Operation("Remove", "superseded FITS NightFront wrote in $fits " +
                    "(copies; the originals stay): " + fileNameList(it.map { s -> s.from }),
                    it.size)
            }
        // The list follows the fixed order above, not the order of f.steps. Kinds with no steps
        // add no line, so an empty plan gives an empty list.
        return ops
    }

    data class Operation(val verb: String, val what: String, val count: Int)

    private fun flatCount(n: Int): String = if (n == 1) "1 flat" else "$n flats"

    /**
     * At most three names are shown. Five paths give "a, b, c and 2 more".
     */
    private fun fileNameList(paths: List<Path>): String {
        val names = paths.map { it.fileName.toString() }
        return names.take(3).joinToString(", ") +
            (if (names.size > 3) " and ${names.size - 3} more" else "")
    }

    /** The distinct parent folders of the paths, relative to [root] where they lie under it. */
    private fun folderList(paths: List<Path>, root: Path?): String =
        paths.mapNotNull { it.parent }.distinct().joinToString(", ") {
            // With root /repo, the parent /repo/darks/fits shows as "darks/fits". A parent outside
            // the root, or any parent when root is null, shows in full.
            if (root != null && it.startsWith(root)) root.relativize(it).toString() else it.toString()
        }

    /** Progress line for the step at [index] (zero-based) of [total]. */
    fun stepProgress(index: Int, total: Int, step: FileAction): String {
        // The when covers each FileAction subtype. A Convert or Copy marked replaces reads
        // "Replacing". Index 0 of 4 gives "Converting 1 of 4…".
        val verb = when (step) {
            is FileAction.Gather -> "Copying"
            is FileAction.Convert -> if (step.replaces) "Replacing" else "Converting"
            is FileAction.Copy -> if (step.replaces) "Replacing" else "Copying"
            is FileAction.Remove -> "Removing"
        }
        return "$verb ${index + 1} of $total…"
    }

    fun transitGone(name: String): String =
        "Make FITS set for $name did not run: the transit is no longer listed — nothing was changed."

    fun notRun(f: FitsSet, reasons: List<String>): String =
        "Make FITS set for ${f.transit.folder} did not run: ${reasons.joinToString("; ")} — nothing was changed."

    fun runningMessage(f: FitsSet): String = "Make FITS set for ${f.transit.folder}…"

    /** A finished pass's facts in the panel's own words. */
    fun resultMessage(f: FitsSet, outcome: Outcome): String {
        // Only nonzero counts are named, in this fixed order. An Outcome with all counts zero
        // gives an empty did.
        val did = buildList {
            if (outcome.removed > 0) add("${outcome.removed} superseded removed")
            if (outcome.gathered > 0) add("${flatCount(outcome.gathered)} copied in")
            if (outcome.converted > 0) add("${outcome.converted} converted")
            if (outcome.copied > 0) add("${outcome.copied} copied into fits${File.separator}")
            if (outcome.replaced > 0) add("${outcome.replaced} replaced")
        }.joinToString(", ")
        // Cancellation takes precedence over a failure, so a cancelled run with a failure still
        // reads as cancelled.
        val stopped = outcome.failure != null && !outcome.cancelled
        val lead = when {
            outcome.cancelled -> "Make FITS set for ${f.transit.folder} cancelled" +
                if (did.isNotEmpty()) " — kept: $did" else ""
            stopped -> "Make FITS set for ${f.transit.folder} stopped: ${outcome.failure}" +
                (if (did.isNotEmpty()) ". Kept: $did" else "") +
                ". Press it again to finish"
            // This branch is reached only when the run was neither cancelled nor failed and no
            // count was nonzero.
            did.isEmpty() -> "Make FITS set for ${f.transit.folder}: nothing was missing"
            else -> "Make FITS set for ${f.transit.folder} — done: $did"
        }
        val extras = buildList {
            if (outcome.keptBack > 0) add("${outcome.keptBack} superseded kept (not NightFront's, or " +
                "its kind incomplete)")
            outcome.manifestError?.let { add("The record of written files was not saved ($it) — " +
                "the next press will ask you to move that file aside") }
        }
        // Parts are joined with ". ". A closing period is added only when the line ends in a
        // stopped lead or an extra, since neither of those ends with its own period. For example,
        // "…stopped: X. Press it again to finish."
        return (listOf(lead) + extras).joinToString(". ") +
            (if (stopped || extras.isNotEmpty()) "." else "")
    }
}
