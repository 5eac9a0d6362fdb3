package com.taldarix.nightfront.app

import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeParseException
import org.apache.logging.log4j.LogManager

/*
 * Applies the collected-frames ledger to this run's targets. Every entry that does not apply is logged with
 * the reason it was left out.
 */

private val logger = LogManager.getLogger("NightFront")

/**
 * Accept a ledger only at a wire version this build understands (at most 1); a newer one is ignored visibly.
 */
fun checkVersion(ledger: CollectedLedger): CollectedLedger =
    if (ledger.version <= 1) {
        ledger
    } else {
        logger.warn(
            "Collected-frames ledger declares version ${ledger.version} but this build understands at most " +
                "1 — ignoring it entirely. Every target will be planned as though " +
                "nothing has been collected, which may re-shoot frames you already have.",
        )
        // An empty ledger rather than null, so the later filters run unchanged and simply apply
        // nothing.
        CollectedLedger()
    }

/**
 * Apply the ledger only when it names the project this run is planning, compared as config paths. A ledger
 * that names no project is applied as is.
 */
fun filterByProject(ledger: CollectedLedger, planningProject: String): CollectedLedger {
    val configIdentity = ledger.configIdentity ?: return ledger
    // File equality compares the paths as written, without resolving them, so a relative and an
    // absolute spelling of the same file do not match.
    if (File(configIdentity) == File(planningProject)) return ledger

    logger.warn(
        "Collected-frames ledger was accumulated against '$configIdentity' but this run is planning " +
            "'$planningProject' — ignoring the ledger rather than applying another project's counts to these targets.",
    )
    return CollectedLedger()
}

/**
 * Apply captures only for nights BEFORE [date]; tonight's counts are left to the progress snapshot. An entry
 * with an unparseable night date is skipped as a whole.
 */
fun filterBeforeDate(ledger: CollectedLedger, date: LocalDate): CollectedLedger {
    if (ledger.entries.isEmpty()) return ledger

    val applied = ledger.entries.filter { entry ->
        try {
            // Expects ISO yyyy-MM-dd. Entries dated tonight or later are dropped here,
            // future-dated ones included.
            LocalDate.parse(entry.nightDate).isBefore(date)
        } catch (e: DateTimeParseException) {
            logger.warn(
                "Collected-frames entry for '${entry.target}'/'${entry.filter}' has an unparseable nightDate " +
                    "'${entry.nightDate}' (${e.message}) — skipping it. Tonight's own progress is tracked separately by the " +
                    "progress snapshot.",
            )
            false
        }
    }

    // Counts unparseable entries as well as those from tonight or later.
    val skipped = ledger.entries.size - applied.size
    if (skipped > 0) {
        logger.info(
            "Collected-frames ledger: applying ${applied.size} entr${if (applied.size == 1) "y" else "ies"} from " +
                "before $date; $skipped from tonight or later are not previous nights' (tonight's count only when " +
                "the plugin marks them complete).",
        )
    }
    return ledger.copy(entries = applied)
}

/**
 * Apply tonight's entries only when the ledger declares that night complete; otherwise nothing applies.
 */
fun filterForNight(ledger: CollectedLedger, date: LocalDate): CollectedLedger {
    val night = date.toString()
    // LocalDate.toString() is ISO yyyy-MM-dd, so the marker must be written in that exact form to
    // match. A null marker returns an empty ledger without logging.
    if (ledger.nightInProgress != night) {
        if (ledger.nightInProgress != null) {
            logger.info(
                "Collected-frames ledger is marked complete for ${ledger.nightInProgress}, not $night — " +
                    "tonight's frames are counted by the progress snapshot.",
            )
        }
        return CollectedLedger()
    }
    // A plain string comparison, so a nightDate for the same day in another format is not applied.
    return ledger.copy(entries = ledger.entries.filter { it.nightDate == night })
}

/**
 * Whether a frame captured at [collectedAtUtc] belongs to tonight: captured at or after tonight's imaging
 * window opened, or, when the window cannot be computed, on a local date not before [date]. A missing or
 * unparseable timestamp does not count.
 */
fun isFrameCollected(
    collectedAtUtc: String?,
    date: LocalDate,
    location: Location,
    twilightType: TwilightType,
): Boolean {
    if (collectedAtUtc == null) return false
    // Instant.parse accepts only ISO-8601 instants carrying Z or an offset; anything else counts
    // as not collected.
    val instant = runCatching { Instant.parse(collectedAtUtc) }.getOrNull() ?: return false

    // Any exception from nightSpan falls through to the local-date comparison below.
    val windowOpen = runCatching {
        TwilightCalculator.nightSpan(date, location, twilightType).first
    }.getOrNull()

    return if (windowOpen != null) {
        // Inclusive lower bound only: a capture at the exact opening second counts, and so does
        // any later capture.
        instant.epochSecond >= windowOpen
    } else {
        // No window opening: compare the capture's local date with tonight's.
        !TwilightCalculator.localDateOf(instant.epochSecond, location).isBefore(date)
    }
}

/**
 * Seconds of [filter] integration the ledger credits to [target]: an entry's exact integration seconds when it
 * names them, otherwise `count` × `exposureSeconds`, with negative values counted as zero.
 */
fun countCollected(
    ledger: CollectedLedger,
    index: LedgerTargetIndex,
    target: LedgerTarget,
    filter: String,
): Int = ledger.entries
    .filter { index.findForEntry(it) == target && it.filter == filter }
    .sumOf {
        // Explicit integrationSeconds wins even when it is 0. Otherwise count 10 at 300 s gives
        // 3000; a negative count or exposure contributes 0.
        it.integrationSeconds?.coerceAtLeast(0)
            ?: (it.count.coerceAtLeast(0) * it.exposureSeconds.coerceAtLeast(0))
    }

/**
 * Normalized target names ([RunStatus.collapseWhitespace]) of ledger entries that resolve to no target in
 * [index].
 */
fun unmatchedTargetNames(ledger: CollectedLedger, index: LedgerTargetIndex): List<String> = ledger.entries
    .filter { index.findForEntry(it) == null }
    .map { RunStatus.collapseWhitespace(it.target) }
    .distinct()

/**
 * Normalized target names of ledger entries whose target in [index] is not schedulable.
 */
fun incompleteTargetNames(ledger: CollectedLedger, index: LedgerTargetIndex): List<String> = ledger.entries
    .filter { entry -> index.findForEntry(entry)?.let { target -> !target.schedulable } ?: false }
    .map { RunStatus.collapseWhitespace(it.target) }
    .distinct()
