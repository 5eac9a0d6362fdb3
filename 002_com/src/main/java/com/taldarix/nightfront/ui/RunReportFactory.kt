package com.taldarix.nightfront.ui

import com.taldarix.nightfront.notify.Notification
import com.taldarix.nightfront.notify.ReportRecordFactory
import com.taldarix.nightfront.notify.RunStatus
import com.taldarix.nightfront.remote.IngestOutcome
import com.taldarix.nightfront.remote.PendingRemoteJobStore
import com.taldarix.nightfront.remote.RemoteJobCollector
import com.taldarix.nightfront.remote.addresses.HostName
import java.time.Duration
import java.time.Instant

/**
 * Builds the [Notification] for each Reports-inbox entry kind.
 */
object RunReportFactory {

    /** The fallback source footer. */
    fun defaultSourceName(): String = HostName.resolveHostName()

    /**
     * The report for a finished run. The run's step is the report's source; a "build-masters"
     * step carries no project. Throws when the run has no step.
     */
    fun fromRun(
        run: RunSession,
        status: RunStatus,
        finishedAt: Instant = Instant.now(),
    ): Notification {
        // A run without a step fails here with IllegalStateException rather than producing a
        // report with no source. The masters check below reads run.source again.
        val source = run.source ?: error("a run with no step does not report")
        return ReportRecordFactory.create(
            source = source,
            status = status,
            message = run.headline,
            detail = run.detail,
            subtitle = run.subtitle,
            project = if (run.source != "build-masters") run.detail else null,
            location = run.footer ?: defaultSourceName(),
            duration = Duration.between(run.startedAt, finishedAt),
            at = finishedAt,
        )
    }

    /**
     * The report for a finished stack run. [group] is the report's detail and project,
     * [reportTitle] its subtitle; [project] names the source footer and falls back to
     * [defaultSourceName].
     */
    fun fromStack(
        status: RunStatus,
        message: String?,
        group: String,
        reportTitle: String,
        project: String?,
        startedAt: Instant,
        finishedAt: Instant = Instant.now(),
    ): Notification {
        // Only a null project falls back to this host's name; any non-null project is kept as the
        // footer.
        val location = project ?: defaultSourceName()
        return ReportRecordFactory.create(
            source = "stack",
            status = status,
            message = message,
            detail = group,
            subtitle = reportTitle,
            project = group,
            location = location,
            duration = Duration.between(startedAt, finishedAt),
            at = finishedAt,
        )
    }

    /**
     * The outcome of a finished calibration batch: CANCELLED when it was dismissed, SUCCEEDED when
     * every group succeeded, NOT_STARTED when no group ran, FAILED when no group succeeded, and
     * PARTIAL otherwise.
     */
    fun statusOfBatch(batch: CalibrationGroup): RunStatus = when {
        // Order matters: a dismissed batch is CANCELLED whatever its groups did, and SUCCEEDED is
        // tested before NOT_STARTED. With an empty groups list all() is true, so a batch with no
        // groups reports SUCCEEDED.
        batch.isDismissed -> RunStatus.CANCELLED
        batch.groups.all { it.outcome == RunStatus.SUCCEEDED } -> RunStatus.SUCCEEDED
        // Reached only when some group did not succeed. If no group ran, the batch is NOT_STARTED,
        // even though the FAILED test below would also match.
        batch.groups.all { !it.ran } -> RunStatus.NOT_STARTED
        // Here at least one group ran. With no SUCCEEDED outcome the batch is FAILED; any
        // SUCCEEDED outcome among the others falls through to PARTIAL.
        batch.groups.none { it.outcome == RunStatus.SUCCEEDED } -> RunStatus.FAILED
        else -> RunStatus.PARTIAL
    }

    /** The inbox report for a finished calibration batch, with the given [status]. */
    fun fromBatch(
        batch: CalibrationGroup,
        status: RunStatus,
        startedAt: Instant,
        at: Instant = Instant.now(),
    ): Notification = ReportRecordFactory.create(
        source = "batch",
        status = status,
        message = listOf(batch.summaryText, *batch.groups.map { it.line }.toTypedArray())
            .joinToString(separator = "\n"),
        detail = batch.title,
        duration = Duration.between(startedAt, at),
        at = at,
    )

    /**
     * The status of a finished remote job: a job unknown to the peer is SUCCEEDED when it was
     * already ingested, else FAILED. A finished job is CANCELLED when its state is "cancelled";
     * when it was ingested it is PARTIAL if the report says so and SUCCEEDED otherwise; anything
     * else is FAILED.
     */
    fun statusOfRemote(
        outcome: RemoteJobCollector.RemoteJobOutcome,
        report: RemoteJobCollector.Report,
    ): RunStatus = when {
        // A job the peer no longer knows counts as done only when alreadyIngested is non-null.
        outcome is RemoteJobCollector.RemoteJobOutcome.UnknownToPeer ->
            if (outcome.alreadyIngested != null) RunStatus.SUCCEEDED else RunStatus.FAILED
        outcome is RemoteJobCollector.RemoteJobOutcome.Finished -> when {
            // Cancellation is checked before ingestion, so a cancelled job is CANCELLED even when
            // its results were ingested.
            outcome.state == "cancelled" -> RunStatus.CANCELLED
            // Only these three ingestion kinds count as success, and any other ingestion outcome
            // is FAILED. A terminal report turns success into PARTIAL.
            outcome.ingestion is IngestOutcome.Ingested ||
                outcome.ingestion is IngestOutcome.StackIngested ||
                outcome.ingestion is IngestOutcome.MastersIngested ->
                if (report.isError) RunStatus.PARTIAL else RunStatus.SUCCEEDED
            else -> RunStatus.FAILED
        }
        else -> RunStatus.FAILED
    }

    /**
     * The Reports-inbox report for a finished remote job. Subtitle and project are only set for
     * jobs that are not masters jobs; the duration is measured from the job's dispatch time when
     * that time can be read. The status comes from [statusOfRemote].
     */
    fun fromRemoteJob(
        outcome: RemoteJobCollector.RemoteJobOutcome,
        report: RemoteJobCollector.Report,
        at: Instant = Instant.now(),
    ): Notification {
        val job = outcome.entry
        val isMasters = job.kind == "masters"
        // This is null when dispatchedAt cannot be parsed. The report then carries no duration
        // instead of failing.
        val startedAt = PendingRemoteJobStore.parseInstant(job.dispatchedAt)
        val status = statusOfRemote(outcome, report)
        // Masters jobs are named by rig folder and others by project name. For non-masters jobs
        // the rig folder moves to the subtitle, and a blank project folder leaves project unset.
        val subject = if (isMasters) job.rigFolderName else job.projectName
        return ReportRecordFactory.create(
            source = "remote-collected",
            status = status,
            message = report.text,
            detail = subject,
            subtitle = if (!isMasters) job.rigFolderName else null,
            project =
                if (!isMasters && job.projectFolderName.isNotBlank()) job.projectFolderName
                else null,
            location = job.peerName,
            duration = startedAt?.let { Duration.between(it, at) },
            at = at,
        )
    }

    /**
     * The report-only entry for a stack run that is paused on its manual frame-selection review,
     * with the NEEDS_INPUT status.
     */
    fun fromPausedReview(group: String, stackGroup: String?, pileLabel: String, at: Instant = Instant.now()): Notification =
        ReportRecordFactory.create(
            source = "stack",
            status = RunStatus.NEEDS_INPUT,
            message = "The stack of " + group + " is paused on the manual frame-selection review " +
                "for " + pileLabel + " \u2014 it waits until you apply the limits or cancel.",
            detail = group,
            subtitle = stackGroup,
            project = group,
            location = defaultSourceName(),
            at = at,
        )

    /**
     * The report for a handled import.
     */
    fun fromImport(
        status: RunStatus,
        message: String?,
        detail: String,
        startedAt: Instant,
        finishedAt: Instant = Instant.now(),
    ): Notification = ReportRecordFactory.create(
        source = "import",
        status = status,
        message = message,
        subtitle = detail,
        location = defaultSourceName(),
        duration = Duration.between(startedAt, finishedAt),
        at = finishedAt,
    )

    /**
     * The completion report. [detail] is the report's detail and project, [stackGroup] its
     * subtitle.
     */
    fun fromCompletion(
        status: RunStatus,
        message: String?,
        detail: String,
        stackGroup: String,
        startedAt: Instant,
        finishedAt: Instant = Instant.now(),
    ): Notification = ReportRecordFactory.create(
        source = "completion",
        status = status,
        message = message,
        detail = detail,
        subtitle = stackGroup,
        project = detail,
        location = defaultSourceName(),
        duration = Duration.between(startedAt, finishedAt),
        at = finishedAt,
    )
}
