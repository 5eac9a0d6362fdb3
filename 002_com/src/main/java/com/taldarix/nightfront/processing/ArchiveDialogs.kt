/*
 * Turns a review of superseded master calibration builds into the text and grouped models shown by
 * the archive and restore dialogs. A build is identified everywhere by absolutePathKey, its sorted
 * absolute file paths, so keys pre-ticked in the dialog can later be matched against a fresh
 * review in recheckSelection before anything moves. buildDialogModel and groupByKind order their
 * groups through kindOrder and the comparator classes. The report, restore and summary functions
 * turn archiver outcomes into newline-joined messages. No state is kept between calls.
 */
package com.taldarix.nightfront.processing

import java.io.File
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId

object ArchiveDialogs {

    /**
     * Fixed display order of kinds; kinds outside this list sort after these in grouped views and
     * are counted as "other" in countSummary.
     */
    val kindOrder: List<FrameKind> = listOf(
        FrameKind.FLAT, FrameKind.DARK, FrameKind.BIAS, FrameKind.DARKFLAT,
    )

    /**
     * Sorting the normalized absolute paths makes the key independent of filePaths order and of
     * how a path was spelled, so the same set of files always yields the same key; it serves as
     * the row id, the pre-ticked value and the lookup key in recheckSelection.
     */
    fun ReviewEngine.MasterBuild.absolutePathKey(): String =
        filePaths
            .map { it.toAbsolutePath().normalize().toString() }
            .sorted()
            .joinToString("|")

    /**
     * Returns null when there is no result or nothing archivable. Example: two archivable flats
     * and one dark give "2 master flats and 1 dark have been replaced by newer ones and are no
     * longer needed."; the verb follows the total row count, not the number of kinds.
     */
    fun supersededMessage(result: ReviewEngine.ReviewResult?): String? {
        val rows = result?.archivableRows().orEmpty()
        if (rows.isEmpty()) return null
        val counts = rows.groupingBy { it.build.kind }.eachCount()
        return "${countSummary(counts)} " +
                if (rows.size == 1) "has been replaced by a newer one and is no longer needed."
                else "have been replaced by newer ones and are no longer needed."
    }

    fun blockedReason(result: ReviewEngine.ReviewResult?): String? = result?.withheld

    /**
     * Listed kinds come first in kindOrder with their own singular or plural label, then each
     * unlisted kind with a positive count adds its own "n other" part; zero or missing counts add
     * nothing. Only the first part receives the word "master".
     */
    fun countSummary(counts: Map<FrameKind, Int>): String {
        val parts = kindOrder.mapNotNull { kind ->
            val n = counts[kind] ?: return@mapNotNull null
            if (n > 0) "$n ${kindLabel(kind, n)}" else null
        } +
            counts.filterKeys { it !in kindOrder }
                .filterValues { it > 0 }
                .map { (_, n) -> "$n other" }
        val joined = joinWithAnd(parts)
        // "2 flats and 1 dark" becomes "2 master flats and 1 dark"
        return joined.substringBefore(' ') + " master " + joined.substringAfter(' ')
    }

    private fun kindLabel(kind: FrameKind, n: Int): String = when (kind) {
        FrameKind.FLAT -> if (n == 1) "flat" else "flats"
        FrameKind.DARK -> if (n == 1) "dark" else "darks"
        FrameKind.BIAS -> if (n == 1) "bias" else "biases"
        FrameKind.DARKFLAT -> if (n == 1) "dark-flat" else "dark-flats"
        else -> if (n == 1) "master" else "masters"
    }

    private fun sectionHeading(kind: FrameKind): String = when (kind) {
        FrameKind.FLAT -> "Master flats"
        FrameKind.DARK -> "Master darks"
        FrameKind.BIAS -> "Master biases"
        FrameKind.DARKFLAT -> "Master dark-flats"
        else -> "Other masters"
    }

    data class RowView(
        val id: String,
        val title: String,
        val reason: String,
    )

    data class NightGroup(val label: String, val rows: List<RowView>)

    data class KindGroup(
        val kind: FrameKind,
        val heading: String,
        val nights: List<NightGroup>,
    ) {
        fun rowCount(): Int = nights.sumOf { it.rows.size }
    }

    data class DialogModel(
        val archivable: List<KindGroup>,
        val kept: List<RowView>,
        val preTicked: Set<String>,
    )

    /**
     * Archivable rows are grouped by kind in kindOrder, then by night label, and listed by file
     * names within a night. Night labels sort in descending string order with "undated" last, so
     * ISO dates put the newest night first. Kept rows keep the order of keptRows and get a title
     * of kind, night and files. Every archivable row starts ticked.
     */
    fun buildDialogModel(result: ReviewEngine.ReviewResult, id: ZoneId): DialogModel =
        DialogModel(
            archivable = result.archivableRows()
                .groupBy { it.build.kind }
                .toSortedMap(KindIndexComparator())
                .map { (kind, rows) ->
                    KindGroup(
                        kind = kind,
                        heading = sectionHeading(kind),
                        nights = rows
                            .groupBy { nightLabel(kind, it.build.dateObs, id) }
                            .toSortedMap<String, List<ReviewEngine.ReviewRow>>(
                                TieBreakComparator(UndatedLastComparator()),
                            )
                            .map { (label, rowsInNight) ->
                                NightGroup(
                                    label = label,
                                    rows = rowsInNight
                                        .sortedWith(FileNameComparator())
                                        .map { it.toRowView() },
                                )
                            },
                    )
                },
            kept = result.keptRows().map { row ->
                RowView(
                    id = row.build.absolutePathKey(),
                    title = "${kindLabel(row.build.kind, 1).replaceFirstChar { it.uppercase() }} · " +
                            "${nightLabel(row.build.kind, row.build.dateObs, id)} · " +
                            row.build.fileNames(),
                    reason = row.reasonText,
                )
            },
            preTicked = result.archivableRows().map { it.build.absolutePathKey() }.toSet(),
        )

    private fun ReviewEngine.ReviewRow.toRowView(): RowView =
        RowView(build.absolutePathKey(), build.fileNames(), reasonText)

    /**
     * Flats are labelled by the session night from CalibrationPlanner.sessionDate, other kinds by
     * the local calendar date in the given zone; a missing timestamp gives "undated", which the
     * night comparator places last.
     */
    private fun nightLabel(kind: FrameKind, instant: Instant?, id: ZoneId): String =
        when {
            instant == null -> "undated"
            kind == FrameKind.FLAT ->
                "night ${CalibrationPlanner.sessionDate(instant, id)}"
            else -> instant.atZone(id).toLocalDate().toString()
        }

    /**
     * File names only, sorted and joined with " + "; this is the visible name of a build and the
     * tie-breaker in the comparators.
     */
    fun ReviewEngine.MasterBuild.fileNames(): String =
        filePaths.map { it.fileName.toString() }.sorted().joinToString(" + ")

    fun tickedMovedMessage(libraryRoot: String, separator: String = File.separator): String =
        "Ticked masters move to ${archiveFolderPath(libraryRoot, separator)}, keeping their folders. " +
            "Nothing is deleted: Library › Archived masters lists them, each with Restore."

    fun archiveButtonLabel(n: Int): String = "Archive $n master${if (n == 1) "" else "s"}"

    fun keptLabel(n: Int): String = "Kept — $n superseded master${if (n == 1) "" else "s"} that must stay"

    /**
     * Joins the root with Archive and Masters and adds a trailing separator, so root /lib with
     * separator / gives /lib/Archive/Masters/.
     */
    private fun archiveFolderPath(libraryRoot: String, separator: String): String =
        listOf(libraryRoot, "Archive", "Masters").joinToString(separator) + separator

    data class Recheck(
        val toArchive: List<ReviewEngine.ReviewRow>,
        val notArchived: List<String>,
    )

    /**
     * Checks the keys ticked in the dialog against a fresh review before archiving: a withheld
     * review blocks everything with one message, a key missing from the rows or a row no longer
     * ARCHIVABLE becomes an explanation line, and only still-archivable rows are returned to move.
     */
    fun recheckSelection(
        ticked: Set<String>,
        result: ReviewEngine.ReviewResult,
        labels: Map<String, String>,
    ): Recheck {
        if (result.withheld != null) return Recheck(emptyList(), listOf("Nothing archived — ${result.withheld}"))
        val byKey = result.rows.associateBy { it.build.absolutePathKey() }
        val yes = mutableListOf<ReviewEngine.ReviewRow>()
        val no = mutableListOf<String>()
        /**
         * Sorting by display label, or by the key when no label is given, keeps the explanation
         * lines in a stable order.
         */
        for (key in ticked.sortedBy { labels[it] ?: it }) {
            val row = byKey[key]
            when {
                row == null -> no += "${labels[key] ?: key} was not archived: it is no longer " +
                    "listed (not superseded any more, or its files changed)"
                row.verdict == ReviewEngine.Verdict.ARCHIVABLE -> yes += row
                else -> no += "${row.build.fileNames()} was not archived: it is kept now — ${row.reasonText}"
            }
        }
        return Recheck(yes, no)
    }

    /**
     * The first line reports how many outcomes succeeded. Each failed build then adds its problem
     * summary, and any logProblem is added whether or not the move succeeded, so one build can
     * contribute two lines; the recheck messages come last.
     */
    fun archiveReport(
        libraryRoot: String,
        outcomes: List<Pair<ReviewEngine.MasterBuild, MasterArchiver.Outcome>>,
        notArchived: List<String>,
        separator: String = File.separator,
    ): String {
        val n = outcomes.count { (_, moved) -> moved.ok }
        return buildList {
            add(
                when {
                    n > 0 -> "Archived $n master${if (n == 1) "" else "s"} to ${archiveFolderPath(libraryRoot, separator)} — Restore under Library › Archived masters."
                    else -> "No master was archived."
                },
            )
            for ((build, moved) in outcomes) {
                if (!moved.ok) add("${build.fileNames()}: ${moved.problemSummary()}")
                moved.logProblem?.let { add("${build.fileNames()}: $it") }
            }
            addAll(notArchived)
        }.joinToString("\n")
    }

    /**
     * Example: "a", "b", "c" give "a, b and c"; an empty list gives an empty string.
     */
    private fun joinWithAnd(list: List<String>): String = when (list.size) {
        0 -> ""
        1 -> list.single()
        else -> list.dropLast(1).joinToString(", ") + " and " + list.last()
    }

    data class ArchivedEntry(val library: Path, val build: MasterArchiver.ArchivedBuild) {
        /**
         * Built like absolutePathKey but over the archived locations, so it identifies where the
         * files now sit rather than where they came from.
         */
        fun buildKey(): String =
            build.files.map { it.archivedPath.toAbsolutePath().normalize().toString() }
                .sorted().joinToString("|")
    }

    data class ArchivedGroup(
        val heading: String,
        val entries: List<ArchivedEntry>,
    )

    /**
     * Groups archived entries by kind in kindOrder, with null and unlisted kinds last. Within a
     * group, entries run from newest observation date to oldest with undated ones last, and ties
     * are broken by file names.
     */
    fun groupByKind(list: List<ArchivedEntry>): List<ArchivedGroup> =
        list.groupBy { it.build.kind }
            .toSortedMap(KindOrderComparator())
            .map { (kind, bands) ->
                ArchivedGroup(
                    heading = kind?.let(::sectionHeading) ?: "Masters of unknown kind",
                    entries = bands.sortedWith(
                        FallbackComparator(ArchivedDateComparator()),
                    ),
                )
            }

    fun MasterArchiver.ArchivedBuild.fileNames(): String =
        files.map { it.archivedPath.fileName.toString() }.sorted().joinToString(" + ")

    /**
     * A missing kind falls back to UNKNOWN, so the entry gets the plain calendar date; a missing
     * archive time or reason is dropped rather than shown as empty.
     */
    fun buildSummary(flat: MasterArchiver.ArchivedBuild, id: ZoneId): String =
        listOfNotNull(
            nightLabel(flat.kind ?: FrameKind.UNKNOWN, flat.dateObs, id),
            flat.archivedAt?.let { "archived ${it.atZone(id).toLocalDate()}" },
            flat.reason,
        ).joinToString(" · ")

    /**
     * Any log problem is appended on its own line after both success and failure messages.
     */
    fun restoreMessage(
        flat: MasterArchiver.ArchivedBuild,
        moved: MasterArchiver.Outcome,
    ): String = buildList {
        add(
            if (moved.ok) "Restored ${flat.fileNames()} to the library."
            else "${flat.fileNames()}: ${moved.problemSummary()}",
        )
        moved.logProblem?.let(::add)
    }.joinToString("\n")

    /**
     * Splits the key on '|' and builds the name from the given list, the first part, and the
     * second part prefixed with GN_, skipping parts equal to "-"; if none remain, the raw key is
     * shown. Example: key "Ha|100", an empty list and onSetApproved "DARK" give "Ha · GN_100
     * (dark)"; a flat gets no note.
     */
    fun describeBuild(key: String, onSetApproved: String, gns: List<String>): String {
        val parts = key.split('|')
        val names = listOfNotNull(
            gns.takeIf { it.isNotEmpty() }?.joinToString(", "),
            parts.getOrNull(0)?.takeIf { it != "-" },
            parts.getOrNull(1)?.takeIf { it != "-" }?.let { "GN_$it" },
        ).ifEmpty { listOf(key) }
        val kindLabel = onSetApproved.lowercase()
        val kindNote = if (kindLabel == "flat") "" else " ($kindLabel)"
        return names.joinToString(" · ") + kindNote
    }

    /**
     * The first part must match a FrameKind name exactly to give a plural label, otherwise
     * "masters"; parts two and three form the target. Example: "DARK|-|200" gives "Build masters ›
     * GN_200 darks", and "FLAT" alone gives "Build masters › flats".
     */
    fun buildTitle(build: String): String {
        val parts = build.split('|')
        val target = listOfNotNull(
            parts.getOrNull(1)?.takeIf { it != "-" },
            parts.getOrNull(2)?.takeIf { it != "-" }?.let { "GN_$it" },
        ).joinToString(" · ")
        val subject = parts.getOrNull(0)?.let { k ->
            FrameKind.entries.firstOrNull { it.name == k }?.let { kindLabel(it, 2) }
        } ?: "masters"
        val scope = listOf(target, subject).filter { it.isNotEmpty() }.joinToString(" ")
        return "Build masters › $scope"
    }

    fun matchHint(details: String): String =
        "an archived master flat matches ($details); restore it from Library › Archived masters"
}
