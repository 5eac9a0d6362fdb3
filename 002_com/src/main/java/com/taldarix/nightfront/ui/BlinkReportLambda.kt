/*
 * Commits the blink by handing InboxMover a runner bound to a fresh BlinkingTask for this
 * comparison. It then turns the returned counts and failures into one summary, which becomes the
 * reviewer's status and report before a refresh. Any other exception becomes an error notice
 * instead.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.InboxMover
import java.util.concurrent.CancellationException

// Commits the blink and reports its outcome on the reviewer.
internal class BlinkReportLambda(
    private val result: InboxMover.CommitOutcome.Commit,
    private val reviewer: BlinkReviewer,
    private val comparison: BlinkReviewer.Comparison,
) {
    suspend fun runSuspend() {
        try {
            // The outcome supplies the accepted, rejected and notShown counts and the failure
            // lines that the message below is built from.
            val outcome = InboxMover.commitSuspend(result, runner = BlinkingTask(comparison)::runBlinking)
            reviewer.clearStatus()
            val msg = buildString {
                append(
                    "Blinked ${comparison.title}: " +
                        "${outcome.accepted.size} accepted into ${comparison.nightFolder}\\, " +
                        "${outcome.rejected.size} rejected into ${comparison.rejectFolderName}\\",
                )
                // With notShown 1 the tail reads "moves it to"; with 3 it reads "moves them to".
                if (outcome.notShown > 0) append(
                    ", ${outcome.notShown} not shown in this blink left in Inbox\\ " +
                        "— the next Organize moves " +
                        "${if (outcome.notShown == 1) "it" else "them"} to " +
                        "${comparison.nightFolder}\\ unblinked",
                )
                append(".")
                // Failure lines follow the closing period, one per line.
                if (outcome.failures.isNotEmpty()) {
                    append('\n')
                    append(outcome.failures.joinToString("\n"))
                }
            }
            reviewer.setStatus(msg); reviewer.setReport(msg); reviewer.refresh()
        } catch (e: CancellationException) {
            // Without this rethrow, the Exception branch below would report a cancellation as a
            // commit failure.
            throw e
        } catch (e: Exception) {
            // A null message falls back to the exception's class simple name.
            reviewer.showError(StatusMessages.blinkCommitFailedNotice(e.message ?: e::class.simpleName.toString()))
        } finally {
            // Clears the busy text even when the cancellation is rethrown above.
            reviewer.setBusyText(null)
        }
    }
}
