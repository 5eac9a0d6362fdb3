package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.events.NotificationEvent
import com.taldarix.nightfront.events.RunStatus
import com.taldarix.nightfront.events.buildMessage
import com.taldarix.nightfront.remote.IngestOutcome
import com.taldarix.nightfront.remote.PendingRemoteJobStore
import com.taldarix.nightfront.remote.RemoteResponse.RemoteContext
import com.taldarix.nightfront.remote.RemoteResponse.RemoteOutcome
import com.taldarix.nightfront.remote.server.HostName
import java.time.Duration
import java.time.Instant

/**
 * Builds the catalog notifications for every source: one finished run,
 * a finished batch, a stack parked at review, a remote collection. Events
 * without a source of their own carry the local host name.
 */
object NotificationBuilder {

    /** The name the local host goes by, used as the source of locally built events. */
    val localSource: String get() = HostName.hostName()

    /** The event for one finished single run: step, status, result. */
    fun fromStepRun(run: StepRun, status: RunStatus, at: Instant = Instant.now()): NotificationEvent {
        val step = run.stepId
        // A run with a null stepId throws IllegalStateException here, so it never produces an
        // event.
        checkNotNull(step) { "a run with no step does not report" }
        // The duration runs from startedAt to at. It comes out negative when at is earlier than
        // startedAt.
        return buildMessage(
                step = step, status = status, body = run.body, at = at,
                project = run.project, rig = run.rig,
                // A build-masters run carries no stack.
                stack = if (step == "build-masters") null else run.project,
                source = run.host ?: localSource,
                duration = Duration.between(run.startedAt, at),
            )
    }

    /** The event for a finished batch: title plus one line per item. */
    fun fromBatch(
        batch: BatchJob,
        status: RunStatus,
        startedAt: Instant,
        endedAt: Instant = Instant.now(),
    ): NotificationEvent {
        // For example, title "Night" with two items gives three lines: the title, then one summary
        // per item.
        val body = (listOf(batch.title) + batch.items.map { it.summary }).joinToString("\n")
        return buildMessage(
            step = "batch", status = status, body = body, at = endedAt,
            project = batch.name,
            duration = Duration.between(startedAt, endedAt),
        )
    }

    /**
     * The batch's status from its item outcomes: cancelled, all succeeded,
     * nothing started, nothing succeeded (failed), or partial when some work stood.
     */
    fun batchStatus(batch: BatchJob): RunStatus = when {
        // The branches are tried in order: a cancelled batch reports CANCELLED whatever its items
        // did.
        batch.isCancelled -> RunStatus.CANCELLED
        // all on an empty list is true, so a batch with no items reports SUCCEEDED.
        batch.items.all { it.status == RunStatus.SUCCEEDED } -> RunStatus.SUCCEEDED
        // This branch is reached only when some item did not succeed. If no item started at all,
        // the status is NOT_STARTED.
        batch.items.none { it.started } -> RunStatus.NOT_STARTED
        // Some items started but none succeeded. Anything left past this point has at least one
        // success and one non-success, so it is PARTIAL.
        batch.items.none { it.status == RunStatus.SUCCEEDED } -> RunStatus.FAILED
        else -> RunStatus.PARTIAL
    }

    /** The event when a stack with review enabled parks at the per-target frame-selection review. */
    fun needsInput(stack: String, rig: String?, target: String, at: Instant = Instant.now()): NotificationEvent {
        val body = "The stack of $stack is paused on the manual frame-selection review for " +
            "$target — it waits until you apply the limits or cancel."
        return buildMessage(
            step = "stack", status = RunStatus.NEEDS_INPUT, body = body, at = at,
            project = stack, rig = rig, stack = stack, source = localSource,
        )
    }

    /** The event for a stack step: stack-attributed and run-timed. */
    fun fromStack(
        status: RunStatus, body: String?, project: String, rig: String, source: String?,
        startedAt: Instant, endedAt: Instant = Instant.now(),
    ): NotificationEvent = buildMessage(
        step = "stack", status = status, body = body, at = endedAt,
        project = project, rig = rig, stack = project, source = source ?: localSource,
        duration = Duration.between(startedAt, endedAt),
    )

    /** The event when a completion finishes: the master as project and stack, the resolution as rig. */
    fun fromCompletion(
        status: RunStatus, body: String?, master: String, resolution: String,
        startedAt: Instant, endedAt: Instant = Instant.now(),
    ): NotificationEvent = buildMessage(
        step = "completion", status = status, body = body, at = endedAt,
        project = master, rig = resolution, stack = master, source = localSource,
        duration = Duration.between(startedAt, endedAt),
    )

    /** The event when an import finishes: no project or stack, the origin as rig. */
    fun fromImport(
        status: RunStatus, body: String?, origin: String,
        startedAt: Instant, endedAt: Instant = Instant.now(),
    ): NotificationEvent = buildMessage(
        step = "import", status = status, body = body, at = endedAt,
        rig = origin, source = localSource,
        duration = Duration.between(startedAt, endedAt),
    )

    /**
     * The status of a remote collection: a completed one succeeds when it has
     * a result; a failed one is cancelled when its reason is "cancelled",
     * succeeded or partial when its result was still ingested, else failed.
     */
    fun resultStatus(outcome: RemoteOutcome, context: RemoteContext): RunStatus = when (outcome) {
        is RemoteOutcome.Completed ->
            if (outcome.result() != null) RunStatus.SUCCEEDED else RunStatus.FAILED
        is RemoteOutcome.Failed -> when {
            // Cancellation is checked before ingestion, so a cancelled collection stays CANCELLED
            // even if its result was ingested.
            outcome.reason() == "cancelled" -> RunStatus.CANCELLED
            // A failed collection whose result was still ingested counts as SUCCEEDED, or as
            // PARTIAL when the context marks it partial.
            outcome.ingest() is IngestOutcome.Ingested ||
                outcome.ingest() is IngestOutcome.MastersIngested ||
                outcome.ingest() is IngestOutcome.StackIngested ->
                if (context.isPartial) RunStatus.PARTIAL else RunStatus.SUCCEEDED
            else -> RunStatus.FAILED
        }
        else -> RunStatus.FAILED
    }

    /**
     * The event when a collection result is ingested: a masters collection
     * reports the job name as project, with no rig and no stack; a stack
     * collection reports the stack name as project, the job name as rig,
     * and its note as stack when the note is not blank.
     */
    fun fromRemoteResult(
        outcome: RemoteOutcome, context: RemoteContext, at: Instant = Instant.now(),
    ): NotificationEvent {
        val job = outcome.job()
        // Every kind other than "masters" is handled as a stack collection.
        val masters = job.kind() == "masters"
        // A null start time leaves the event without a duration.
        val started = PendingRemoteJobStore.parseInstant(job.startedAt())
        return buildMessage(
            step = "remote-collected",
            status = resultStatus(outcome, context),
            body = context.summary(),
            at = at,
            project = if (masters) job.name() else job.stackName(),
            rig = if (masters) null else job.name(),
            // A masters collection carries no stack.
            stack = if (!masters && job.note().isNotBlank()) job.note() else null,
            source = job.host(),
            duration = started?.let { Duration.between(it, at) },
        )
    }
}
