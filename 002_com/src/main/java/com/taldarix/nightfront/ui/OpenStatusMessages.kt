/*
 * Builds status text for configs waiting to open: one sentence naming every file by its bare name,
 * or one line per entry giving its full path and state.
 */
package com.taldarix.nightfront.ui

import java.io.File

object OpenStatusMessages {
    /** e.g. "Opening M31.json, NGCIC.json — waiting for the drive…" (all entries still Loading). */
    fun describeOpening(entries: List<PendingConfig>): String {
        val names = entries.joinToString(", ") { fileNameOf(it) }
        // A single entry not in Loading switches the whole sentence to the "can't open" wording;
        // an empty list counts as all loading.
        val allLoading = entries.all { it.reason == ConfigLoadState.Loading }
        return if (allLoading)
            "Opening $names — waiting for the drive…"
        else
            "Can't open $names yet — kept in your workspace."
    }

    /** One line per entry: "path — state". */
    fun describeLines(entries: List<PendingConfig>): String =
        entries.joinToString("\n") { "${it.path} — ${describeState(it)}" }

    /**
     * Keeps only the last path segment, so "/mnt/d/M31.json" becomes "M31.json".
     */
    private fun fileNameOf(entry: PendingConfig): String =
        File(entry.path).name

    private fun describeState(entry: PendingConfig): String = when (entry.reason) {
        ConfigLoadState.Loading      -> "waiting for the drive"
        ConfigLoadState.NotFound     -> "not found (its drive or folder may not be reachable yet)"
        // A null detail adds nothing, so no trailing colon appears.
        ConfigLoadState.Unreadable   -> "can't be read" + entry.detail?.let { ": $it" }.orEmpty()
        ConfigLoadState.NotAConfig   -> "not a NightFront config" + entry.detail?.let { ": $it" }.orEmpty()
    }
}
