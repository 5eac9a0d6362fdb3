package com.taldarix.nightfront.ninalog

import java.nio.file.Path
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlin.io.path.name

object NightLogs {

    /** Partition [paths] by the night each belongs to, via [NightLogLocator.parseNightDate]; files
     *  whose name does not parse are dropped. Each group's files are name-sorted; groups are
     *  newest-night-first. No filesystem access: callers supply the listed paths. */
    fun groupByNightDate(paths: List<Path>): List<ExcerptNight> =
            paths.mapNotNull { p -> NightLogLocator.parseNightDate(p.name)?.let { it to p } }
                    .groupBy({ it.first }, { it.second })
                    .map { (night, files) -> ExcerptNight(night, files.sortedBy { it.name }) }
                    .sortedByDescending { it.night }

    /** The [nights] actually chosen: [NightSelection.MostRecent] takes the newest
     *  [max(1, count)][NightSelection.MostRecent.count] of [all] (all of them when fewer are saved);
     *  [NightSelection.Picked] keeps the subset still present, newest-first, and may be empty. */
    fun applySelection(selection: NightSelection, all: List<ExcerptNight>): List<ExcerptNight> {
        // Re-sorted here so the result is newest-first whatever order all arrives in.
        val newestFirst = compareByDescending<ExcerptNight> { it.night }
        return when (selection) {
            is NightSelection.MostRecent -> all.sortedWith(newestFirst).take(selection.count.coerceAtLeast(1))
            is NightSelection.Picked -> all.filter { it.night in selection.nights }.sortedWith(newestFirst)
        }
    }

    /** A [NightSelection.MostRecent] of [n] (clamped to at least 1). */
    fun selectRecent(n: Int): NightSelection = NightSelection.MostRecent(n.coerceAtLeast(1))

    /** A [NightSelection.Picked] of [nights] — null when [nights] is empty. */
    fun selectPicked(nights: Set<LocalDate>): NightSelection? =
            if (nights.isNotEmpty()) NightSelection.Picked(nights.toSet()) else null

    /** [snap] with every sample, night and NINA setting row dated inside [nights] kept and all
     *  others dropped (by each row's derived [StoredSample.nightDate] / [StoredNight.nightDate] /
     *  parsed setting night; rows whose date cannot be derived are dropped too); all other fields
     *  carry through unchanged. */
    fun filterSnapshot(snap: NinaLogState, nights: Set<LocalDate>): NinaLogState = snap.copy(
            samples = snap.samples.filter { runCatching { it.nightDate }.getOrNull() in nights },
            nights = snap.nights.filter { runCatching { it.nightDate }.getOrNull() in nights },
            ninaSettings = snap.ninaSettings.filter { runCatching { LocalDate.parse(it.night) }.getOrNull() in nights })

    /** [map] (keyed by night date) restricted to [nights]. */
    fun filterByDates(map: Map<LocalDate, Double>, nights: Set<LocalDate>): Map<LocalDate, Double> =
            map.filterKeys { it in nights }

    /** One line describing how many nights [selection] actually selected.
     *
     *  [resolved] is the result of `applySelection(selection, available)`, and [available] is the
     *  full saved set; when [available] is empty the line says no night log is saved yet.
     *
     *  - [NightSelection.MostRecent]: "Most recent N nights: DATE … DATE (X night logs)", with
     *    an "— only N night(s) saved" tail when [resolved] holds fewer than N nights;
     *    "Most recent night: …" singular when N == 1. `X` is the night-log file count across
     *    [resolved]'s groups.
     *  - [NightSelection.Picked]: "Picked nights: K of M — DATE … DATE (X night logs)" where M is
     *    [available].size.
     *
     *  The parenthetical is omitted when [resolved] is empty. */
    fun describeSelection(selection: NightSelection, resolved: List<ExcerptNight>,
                          available: List<ExcerptNight>): String {
        // Checked first so an empty saved set yields this fixed line for either selection kind.
        if (available.isEmpty()) return "No night log saved yet."
        // Counts files, not nights: two nights with 3 and 1 logs give 4.
        val files = resolved.sumOf { it.files.size }
        // minOf and maxOf give the span whatever order resolved is in; several nights print as ISO
        // dates.
        val range = when (resolved.size) {
            // When resolved comes from applySelection over a non-empty available, only Picked can
            // land here, since MostRecent always takes at least one night.
            0 -> "none of them has a night log any more"
            1 -> "the night of ${NightReportBuilder.formatNightDate(resolved.single().night)}"
            else -> "${resolved.minOf { it.night }} … ${resolved.maxOf { it.night }}"
        }
        // Left out when no night resolved, so "(0 night logs)" never appears.
        val countNote = if (resolved.isEmpty()) ""
                       else " ($files night log${if (files == 1) "" else "s"})"
        return when (selection) {
            is NightSelection.MostRecent -> {
                // Clamped again so the heading agrees with applySelection's take(max(1, count))
                // even for a MostRecent not built through selectRecent; a count of 0 reads "Most
                // recent night".
                val n = selection.count.coerceAtLeast(1)
                val heading = if (n == 1) "Most recent night" else "Most recent $n nights"
                // Compared with the clamped n: asking for 5 with 3 resolved adds " — only 3 nights
                // saved". Picked never gets this tail.
                val shortfall = if (resolved.size < n)
                    " — only ${resolved.size} night${if (resolved.size == 1) "" else "s"} saved" else ""
                "$heading: $range$countNote$shortfall."
            }
            is NightSelection.Picked ->
                "Picked nights: ${resolved.size} of ${available.size} — $range$countNote."
        }
    }

    /** One headed line for [night]: "DATE  DAY · N night logs · N LIGHT frames kept", or
     *  "… · no LIGHT frame completed" when [stored]'s night is not imaged. When [stored] is null
     *  the LIGHT frame part is left out. */
    fun describeNight(night: ExcerptNight, stored: StoredNight?): String {
        // Locale.ENGLISH pins the short day name, e.g. "Mon", whatever the device locale.
        val day = night.night.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
        val logs = "${night.files.size} night log${if (night.files.size == 1) "" else "s"}"
        val imaged = when {
            // No stored night means the LIGHT frame part is omitted, not reported as zero.
            stored == null -> ""
            stored.isImaged -> " · ${stored.lightFrames} LIGHT frame${if (stored.lightFrames == 1) "" else "s"} kept"
            else -> " · no LIGHT frame completed"
        }
        return "${night.night}  $day · $logs$imaged"
    }

    /** The recovery hint for a stale selection that uses fewer nights than have a night log, or
     *  null when none fits. */
    fun selectionNote(selection: NightSelection, used: Int, resolved: Int, stale: Boolean): String? =
            if (!stale || used >= resolved) null
            else {
                // An exhaustive when: a new NightSelection kind fails to compile until it gets a
                // hint.
                val recovery = when (selection) {
                    is NightSelection.MostRecent -> "raise Most recent above"
                    is NightSelection.Picked -> "pick more nights above"
                }
                "These figures use the $used night${if (used == 1) "" else "s"} selected above, " +
                        "of $resolved with a night log. For a grayed setting, $recovery."
            }
}
