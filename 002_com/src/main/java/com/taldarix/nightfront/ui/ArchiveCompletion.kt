package com.taldarix.nightfront.ui

import com.taldarix.nightfront.notify.RunStatus
import com.taldarix.nightfront.processing.CachePlanner
import com.taldarix.nightfront.processing.DiscardPlanner
import com.taldarix.nightfront.processing.ArchivePlanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.time.Instant

/**
 * The completion step: marks the linked target complete and saves it before
 * [ArchiveAndPurgeSuspend] runs, then writes the completion record into the archive folder,
 * shows the run summary and sets [status].
 */
internal class ArchiveCompletion(
    private val target: String?,
    private val reviewer: BlinkReviewer,
    private val failures: MutableList<String>,
    private val projectView: ProjectView,
    internal var status: RunStatus,
    private val notes: MutableList<String>,
    private val move: ArchivePlanner.ArchivePlan.Move,
    private val cachedRows: List<CachePlanner.Row>,
    private val names: Set<String>,
    private val leftAlone: MutableList<String>,
    private val discard: DiscardPlanner.DiscardPlan,
    private val otherNames: Set<String>,
    private val job: BlinkReviewer.BlinkJob,
) {
    /**
     * Runs the ending. If saving the marked target fails, the failure is reported, [status]
     * becomes [RunStatus.FAILED] and nothing else runs. Otherwise [status] ends as
     * [RunStatus.SUCCEEDED], or [RunStatus.PARTIAL] when anything was recorded as failed.
     */
    internal suspend fun runWith() {
        // Save the target before anything is archived or purged, so a failed save stops the run
        // with nothing deleted.
        if (target != null) {
            val wctx = reviewer.model.targets.firstOrNull { (it.mosaicId ?: it.name) == target }
            if (wctx == null) {
                // A missing target is recorded as a failure but does not stop the run, so the
                // status ends as PARTIAL.
                failures += "no target matching \"$target\" is loaded, so nothing was marked complete"
            } else {
                val saveErr = reviewer.markCompleteAndSave(wctx)
                if (saveErr != null) {
                    reviewer.reportSaveFailure(saveErr, projectView)
                    status = RunStatus.FAILED
                    return
                }
                notes += "marked ${wctx.name} complete and saved ${reviewer.model.currentPath()?.name}"
            }
        } else {
            notes += "no target is linked to this folder, so none was marked complete"
        }

        // Runs on the dispatcher from Dispatchers.IO. It appends to the same notes and failures lists that
        // the record and message read afterwards.
        withContext(Dispatchers.IO) {
            ArchiveAndPurgeSuspend(
                move = move,
                done = notes,
                view = projectView,
                rows = cachedRows,
                failures = failures,
                toZip = names,
                warnings = leftAlone,
                plan = discard,
                selectedNames = otherNames,
                blinkReviewer = reviewer
            ).runWith(this)
        }

        // If the record cannot be written, the error becomes a failure entry instead of ending the
        // run, so the message and status still follow.
        try {
            val token = buildString {
                appendLine("NightFront completion of ${job.name}")
                appendLine(Instant.now().toString())
                appendLine()
                // Equal-width prefixes ("done:   ", "FAILED: ", "left:   ") keep each entry's text
                // in one column.
                notes.forEach { appendLine("done:   $it") }
                failures.forEach { appendLine("FAILED: $it") }
                if (discard.unattributable > 0)
                    appendLine("left:   ${discard.unattributable} discarded file(s) nothing could attribute")
                discard.refusals.forEach { appendLine("left:   $it") }
            }
            // Files.writeString replaces any existing record in this archive folder.
            Files.writeString(move.to.resolve(".nightfront-completed.txt"), token)
        } catch (e: Throwable) {
            // This entry is added after the record was built, so only the message and status show
            // it.
            failures += "the completion record could not be written (${e.message}) — this archive carries no account of what was deleted"
        }

        val message = buildString {
            append("Completed ${job.name}: ${notes.joinToString("; ")}")
            if (discard.unattributable > 0)
                append(". ${discard.unattributable} older discarded file(s) were left — nothing recorded what they belonged to")
            if (discard.refusals.isNotEmpty()) append(". ${discard.refusals.joinToString("; ")}")
            if (leftAlone.isNotEmpty()) append(". Left alone: ${leftAlone.joinToString("; ")}")
            if (failures.isNotEmpty()) append(". FAILED: ${failures.joinToString("; ")}")
        }
        reviewer.showStatus(message)
        if (failures.isNotEmpty()) reviewer.applyState(reviewer.currentState())

        status = if (failures.isEmpty()) RunStatus.SUCCEEDED else RunStatus.PARTIAL
    }
}
