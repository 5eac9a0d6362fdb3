package com.taldarix.nightfront.app

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeParseException
import org.apache.logging.log4j.LogManager

private val logger = LogManager.getLogger("NightFront")

/**
 * Returns [ledger] unchanged if its [CollectedLedger.version] is at most 1, otherwise logs a
 * WARN and returns an empty ledger, so the whole ledger is ignored.
 */
fun enforceLedgerVersion(ledger: CollectedLedger): CollectedLedger =
    if (ledger.version <= 1) {
        // Any version of 1 or lower passes, including 0 and negative values.
        ledger
    } else {
        logger.warn(
            "Collected-frames ledger declares version ${ledger.version} but this build understands " +
                "at most 1 — ignoring it entirely. Every target will be planned as though nothing has " +
                "been collected, which may re-shoot frames you already have."
        )
        CollectedLedger()
    }

/**
 * Returns [ledger] unchanged if its `path` is absent or names the same project being planned
 * per [File.equals]; otherwise logs a WARN and returns an empty ledger for this run.
 */
fun ignoreForOtherProject(ledger: CollectedLedger, currentPath: String): CollectedLedger {
    val ledgerPath = ledger.path ?: return ledger
    // File equality compares path strings, not canonical paths, so "proj" and "./proj" count as
    // different projects.
    if (File(ledgerPath) == File(currentPath)) return ledger
    logger.warn(
        "Collected-frames ledger was accumulated against '$ledgerPath' but this run is " +
            "planning '$currentPath' — ignoring the ledger rather than applying another " +
            "project's counts to these targets."
    )
    return CollectedLedger()
}

/**
 * Returns a copy of [ledger] keeping only entries whose [CollectedEntry.nightDate] is
 * strictly before [tonight]. Entries with an unparseable date are skipped with a WARN.
 */
fun entriesBeforeDate(ledger: CollectedLedger, tonight: LocalDate): CollectedLedger {
    // With no entries, nothing is logged and the same ledger instance is returned.
    if (ledger.entries.isEmpty()) return ledger
    val kept = ledger.entries.filter { entry ->
        try {
            // Needs ISO yyyy-MM-dd text. Strictly before, so entries dated tonight are dropped and
            // tonight's counts come only from the progress snapshot.
            LocalDate.parse(entry.nightDate).isBefore(tonight)
        } catch (ex: DateTimeParseException) {
            logger.warn(
                "Collected-frames entry for '${entry.targetName}'/'${entry.filter}' has an unparseable " +
                    "nightDate '${entry.nightDate}' (${ex.message}) — skipping it. Tonight's own " +
                    "progress is tracked separately by the progress snapshot."
            )
            false
        }
    }
    val skipped = ledger.entries.size - kept.size
    if (skipped > 0) {
        logger.info(
            "Collected-frames ledger: applying ${kept.size} entr${if (kept.size == 1) "y" else "ies"} " +
                "from before $tonight, skipping $skipped from tonight or later (tonight belongs to the " +
                "progress snapshot)."
        )
    }
    return ledger.copy(entries = kept)
}

/**
 * Sums collected frames across [ledger] for entries that [targetIndex] resolves to [plan] and
 * whose filter is [filterName]. An entry counts its `totalFrames` when present, otherwise
 * `exposures` times `framesPerExposure`; every value is floored at 0.
 */
fun sumFramesForTarget(
    ledger: CollectedLedger, targetIndex: TargetResolver, plan: TargetPlan, filterName: String
): Int {
    var total = 0
    for (entry in ledger.entries) {
        // Matching uses equality on the resolved plan, and the filter name must match exactly,
        // including case.
        if (targetIndex.resolve(entry) == plan && entry.filter == filterName) {
            // A present totalFrames wins even when it is 0 or negative. For example, -5 counts as
            // 0, not as exposures times framesPerExposure. With no totalFrames, 3 exposures at 20
            // frames each add 60.
            total += entry.totalFrames?.coerceAtLeast(0)
                ?: (entry.exposures.coerceAtLeast(0) * entry.framesPerExposure.coerceAtLeast(0))
        }
    }
    return total
}

/**
 * The distinct normalized target names of entries in [ledger] that [targetIndex] cannot
 * resolve to any plan.
 */
fun unmatchedTargetNames(ledger: CollectedLedger, targetIndex: TargetResolver): List<String> =
    ledger.entries
        .filter { targetIndex.resolve(it) == null }
        .map { TargetNames.normalize(it.targetName) }
        .distinct()

/**
 * The distinct normalized target names of entries in [ledger] that resolve to a plan which is
 * not yet complete.
 */
fun incompleteTargetNames(ledger: CollectedLedger, targetIndex: TargetResolver): List<String> =
    ledger.entries
        .filter { entry ->
            val plan = targetIndex.resolve(entry)
            // Entries that resolve to no plan are excluded here and are reported by
            // unmatchedTargetNames instead.
            plan != null && !plan.isComplete
        }
        .map { TargetNames.normalize(it.targetName) }
        .distinct()
