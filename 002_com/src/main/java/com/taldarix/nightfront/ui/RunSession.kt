package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.notify.RunStatus
import com.taldarix.nightfront.processing.FrameVerdict
import com.taldarix.nightfront.processing.KeptIntermediates
import com.taldarix.nightfront.processing.PipelineStage
import com.taldarix.nightfront.processing.StageResult
import com.taldarix.nightfront.remote.LogSink
import com.taldarix.nightfront.store.ChildFileNames
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import java.nio.file.Path
import java.time.Instant

/**
 * Everything the screen keeps for one run: pipeline output, frame verdicts, pause/stop flags and the
 * cancellation job.
 */
class RunSession(
    private val title: String,
    val retryable: Boolean,
    /** Where the frames come from. */
    val source: String?,
    val offline: Boolean,
    private val failure: ChildFileNames?,
    val detail: String?,
    val subtitle: String?,
    val footer: String?,
) : LogSink {
    /** When this session was created. */
    val startedAt: Instant = Instant.now()

    /** True when there is a source, the run isn't offline and nothing has refused it. */
    val canStart: Boolean get() = source != null && !offline && failure == null

    var lines by mutableStateOf(emptyList<String>())
        private set
    var recentLines by mutableStateOf(emptyList<String>())
        private set
    /** Set once a stage fails without being cancelled, or when the run is marked finished. */
    var finished by mutableStateOf(false)
        private set
    /** Shown after the title in [titleWithHeadline]. */
    var headline by mutableStateOf<String?>(null)
    var paused by mutableStateOf(false)
    @Volatile var stopped = false
    @Volatile var completed = false
    @Volatile var cancelled = false
    @Volatile var needsInput = false
    @Volatile private var done = 0

    @Volatile private var total = 0

    fun setProgress(done: Int, total: Int) {
        this.done = done
        this.total = total
    }

    /** Set once, by [settle]. */
    @Volatile var outcome: SessionState? = null
        private set

    /** Frame verdicts added during the run. */
    var verdicts by mutableStateOf(emptyList<FrameVerdict>())
        private set

    var reason by mutableStateOf<String?>(null)

    var logFile by mutableStateOf<Path?>(null)

    var tags by mutableStateOf(setOf<String>())

    var result by mutableStateOf<KeptIntermediates?>(null)

    var dismissed by mutableStateOf(false)

    /** True until [settle] runs. */
    var active by mutableStateOf(true)
        private set

    /** Last message passed to [askPrompt]; cleared by [settle]. */
    var prompt by mutableStateOf<String?>(null)
        private set

    /** When set, decides [passesConfirmation] for an inactive session. */
    var confirmed by mutableStateOf<Boolean?>(null)

    /** The title while active; once settled, the title marked as ended. */
    val displayTitle: String get() = if (active) title else endedLabel(title)

    /**
     * An active session always passes. Once settled, a non-null confirmed overrides stateIncludes.
     */
    fun passesConfirmation(stateIncludes: Boolean) = active || (confirmed ?: stateIncludes)

    val titleWithHeadline: String
        get() = headline?.let { "$displayTitle: $it" } ?: displayTitle

    /**
     * Recent lines count as output only after the run is finished.
     */
    val hasOutput: Boolean
        get() = lines.isNotEmpty() || verdicts.isNotEmpty() || result != null ||
            (recentLines.isNotEmpty() && finished)
    fun hasVisibleState(hasUnfinishedWork: Boolean) = hasOutput || headline != null ||
        (recentLines.isNotEmpty() && hasUnfinishedWork)

    /** Completed by [settle]; completing it also completes [job]. */
    private val signal = CompletableDeferred<Unit>()

    /** Cancelling this job is what Stop means. */
    val job: Job = SupervisorJob().also { supervisor -> signal.invokeOnCompletion { supervisor.complete() } }

    /**
     * Records this session's outcome once, deactivates it and completes [signal]. Only the call that
     * recorded the outcome passes it to [onSettled].
     */
    fun settle(detach: Boolean, onSettled: (SessionState) -> Unit) {
        // Only the first call records an outcome; every call still deactivates the session and
        // completes the signal, and a repeat completion has no effect.
        var settled: SessionState? = null
        synchronized(this) {
            if (outcome == null) {
                val value = if (detach) SessionState.Detached else SessionState.Ended(computeOutcome())
                outcome = value
                settled = value
            }
        }

        active = false
        prompt = null

        // Called outside the lock, so the callback never runs while this session is locked.
        settled?.let(onSettled)
        signal.complete(Unit)
    }

    /**
     * The first matching branch wins, so order matters. Completed or stopped gives NOT_STARTED
     * even if cancelled. With total 5, done 0 gives FAILED, done 3 gives PARTIAL and done 5 gives
     * SUCCEEDED unless finished. With total 0, the result is SUCCEEDED unless an earlier flag is
     * set.
     */
    private fun computeOutcome(): RunStatus = when {
        completed || stopped -> RunStatus.NOT_STARTED
        cancelled -> RunStatus.CANCELLED
        needsInput -> RunStatus.NEEDS_INPUT
        paused || (total > 0 && done == 0) -> RunStatus.FAILED
        finished || done < total -> RunStatus.PARTIAL
        else -> RunStatus.SUCCEEDED
    }

    fun askPrompt(message: String?) { prompt = message }

    /**
     * Each append builds a new list, so the state holder sees a new value.
     */
    fun appendLine(line: String) { lines = lines + line }

    /**
     * Keeps the last 200 lines, so the 201st append drops the oldest.
     */
    fun appendRecent(line: String) { recentLines = (recentLines + line).takeLast(200) }

    fun recordStage(stage: String, result: StageResult) {
        val mark = stageMark(result)
        val title = stageTitle(result)
        val tail = result.error ?: result.note
        // A stage that failed without being cancelled marks the run finished.
        if (!result.ok && !result.cancelled) finished = true
        // Joins the tail with " — " when present, for example "✓ id Title — note". A null error
        // falls back to the note.
        appendLine(listOfNotNull("$mark $stage $title", tail).joinToString(" — "))
    }

    /** Engine output goes to the recent lines, report lines to the run's lines. */
    override fun onMessage(message: String) = appendRecent(message)

    override fun onWarning(message: String) = appendLine(message)

    override fun onStageComplete(stage: String, result: StageResult) = recordStage(stage, result)

    fun markFinished() {
        finished = true
    }

    fun addVerdicts(added: List<FrameVerdict>) {
        verdicts = verdicts + added
    }

    companion object {
        /** The stage's label, or the result's group when it already starts with that label; the stage id otherwise. */
        fun stageTitle(result: StageResult): String = PipelineStage.entries.find { it.id == result.stage }
            ?.label
            ?.let { title -> if (result.group.startsWith("$title — ")) result.group else title }
            ?: result.stage

        /**
         * ok is checked first, so a result that is both ok and cancelled shows ✓.
         */
        fun stageMark(result: StageResult): String = when {
            result.ok -> "✓"
            result.cancelled -> "⊘"
            else -> "✗"
        }

        /** Appends " — ended" to a name, dropping a trailing ellipsis first. */
        fun endedLabel(name: String) = "${name.trimEnd().removeSuffix("…").removeSuffix("...").trimEnd()} — ended"
    }
}
