/*
 * Builds the one-sentence status for logged-overhead capture from an OverheadStoreStatusInput.
 * describeStatus tests its conditions in a fixed order and returns at the first one that holds.
 * Only a reachable last result goes on to describeLedger and describeScan, and their two sentences
 * are joined with a space. countText supplies the plural wording that both of those helpers share.
 */
package com.taldarix.nightfront.ninalog

import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Words for the "imaging overhead" status line: the kept ledger and the
 * state of the last scan, as one sentence to read.
 */
object OverheadStatusFormatter {
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /** One sentence describing the logged-overhead capture state. */
    fun describeStatus(
        status: OverheadStoreStatusInput,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        // This check comes first, so an unsaved config hides every other state, including a
        // running scan or an error.
        if (!status.configSaved) {
            return "Save this config first: the night logs are read from, and the samples" +
                " kept in, the folder beside it."
        }
        if (!status.excerptsFound) {
            return NightLogLocator.noLogMessage(status.excerptFolder)
        }
        if (status.scanning) {
            return "Reading the night logs…"
        }
        if (status.ledgerUnreadable) {
            return "The overhead ledger could not be read, so nothing kept is shown."
        }
        // An error outranks lastResult, so an earlier successful result is not shown while a
        // failure is recorded.
        status.lastError?.let { return "The last scan failed: $it" }
        val result = status.lastResult ?: return "Not scanned yet — press Rescan."
        if (!result.reachable) {
            return "The night logs folder cannot be reached from this computer;" +
                " nothing was read or stored."
        }
        return describeLedger(result.store) + " " + describeScan(result, zone)
    }

    /** The accumulated capture, counted. */
    fun describeLedger(store: NinaLogState): String {
        // Only nights marked isImaged are counted, while samples and plan copies are counted in
        // full.
        val imagedNights = store.nights.count { it.isImaged }
        return "Kept: ${countText(store.samples.size, "sample")}" +
            " over ${countText(imagedNights, "imaging night")}," +
            " ${countText(store.planCopies.size, "plan")}."
    }

    /** What the same scan found new, the nights it held back, and its notes. */
    fun describeScan(result: OverheadScanResult, zone: ZoneId): String = buildString {
        val timestamp = timeFormatter.format(result.scannedAt.atZone(zone))
        // Counts of zero are dropped. For example, 2 samples added and 1 night updated at 21:05
        // gives "Last scan 21:05: 2 new samples, 1 night updated."
        val added = buildList {
            if (result.samplesAdded > 0) add(countText(result.samplesAdded, "new sample"))
            if (result.nightsAdded > 0) add(countText(result.nightsAdded, "new night"))
            if (result.nightsUpdated > 0) add("${countText(result.nightsUpdated, "night")} updated")
            if (result.plansCopied > 0) add("${countText(result.plansCopied, "plan")} copied")
            if (result.changePointsAdded > 0) {
                add("${countText(result.changePointsAdded, "edited setting")}")
            }
        }
        append(
            if (added.isEmpty()) "Last scan $timestamp: nothing new."
            else "Last scan $timestamp: ${added.joinToString(", ")}."
        )
        if (result.heldBackNights.isNotEmpty()) {
            val waiting = result.heldBackNights
            val nights = if (waiting.size == 1) {
                "the night of ${waiting.single()}"
            } else {
                "the nights of ${waiting.joinToString(", ")}"
            }
            // The pronoun follows the count, so one waiting night reads "it" and several read
            // "them".
            append(" Waiting until noon after $nights before storing ${if (waiting.size == 1) "it" else "them"}.")
        }
        // Each note is appended after a single space, in list order, with no added punctuation.
        for (note in result.notes) {
            append(' ').append(note)
        }
    }

    /**
     * Adds "s" to the noun for every count except 1, so 0 reads "0 samples".
     */
    private fun countText(count: Int, noun: String): String =
        "$count $noun" + (if (count == 1) "" else "s")
}
