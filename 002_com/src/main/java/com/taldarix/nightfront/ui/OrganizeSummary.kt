/*
 * Builds the text lines of the confirmation shown before organizing every project. A bullet line
 * for each project comes first, then a blank line, then one totals line summed over all plans.
 * Warnings for unblinked Inbox files, rejected moves and stale flat files follow, each added only
 * when its count is above zero. Each project's notes come next, and a closing reminder ends the
 * list. Most wording comes from StatusMessages.
 */
package com.taldarix.nightfront.ui

import java.io.File

/**
 * Confirmation text for Organize all. It adds up the plans of all projects;
 * each project is planned again just before it runs.
 */
object OrganizeSummary {
    /**
     * A count of 1 gives "Organize 1 project?". Every other count, including 0, adds the "s".
     */
    fun projectCountPrompt(count: Int): String =
        "Organize $count project${if (count == 1) "" else "s"}?"

    fun buildSummary(all: List<OrganizeAllTarget>): List<String> {
        val out = mutableListOf<String>()
        for (target in all) {
            // This count includes rejected moves, but the totals line below counts only plain
            // moves. For example, 3 moves and 2 rejected show here as "5 to move" but add only 3
            // to the lights total.
            val filesMoved = target.plan.moves.size + target.plan.rejectedMoves.size
            out += "• ${target.projectName}: $filesMoved to move" +
                if (target.plan.copies.isNotEmpty()) ", ${target.plan.copies.size} master(s) to copy" else ""
        }
        out += ""
        val plans = all.map { it.plan }
        val sep = File.separator
        out += StatusMessages.moveLightsSummary(
            lights = plans.sumOf { it.moves.size },
            folder = "Lights_Session_N$sep",
            masters = plans.sumOf { it.copies.size },
        )
        // Inbox sources are shown as a share of all plain moves summed over projects, for example
        // "2 of 7".
        val blinkedUnverified = plans.sumOf { it.inboxSources.size }
        if (blinkedUnverified > 0) {
            out += "⚠️ $blinkedUnverified of ${plans.sumOf { it.moves.size }} have not been blinked — they come from Inbox$sep and count toward their targets from now on."
        }
        val rejectedTotal = plans.sumOf { it.rejectedMoves.size }
        if (rejectedTotal > 0) out += StatusMessages.moveRejectedSummary(rejectedTotal, "rejected$sep")
        val flatFiles = plans.sumOf { it.obsoleteFlatFiles.size }
        val flatFolders = plans.sumOf { it.obsoleteFlatFolders.size }
        if (flatFiles > 0 || flatFolders > 0) {
            out += StatusMessages.removeStaleFlatsSummary(flatFiles, flatFolders)
        }
        // Notes are prefixed with their project name and keep project order.
        val notes = all.flatMap { target ->
            target.plan.notes.map { note -> "⚠️ ${target.projectName}: $note" }
        }
        out += notes
        out += "Each project is planned again just before it runs."
        return out
    }
}
