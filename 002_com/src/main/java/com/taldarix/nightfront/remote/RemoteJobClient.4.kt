package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.StackGroupExecution
import com.taldarix.nightfront.processing.StackRunRequest
import io.ktor.client.HttpClient
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * A [RemoteHook] that submits a stack run to a peer Nightfront, polls it
 * until the peer finishes, and reports the result back.
 */
public class RemoteJobClient(
  private val host: String,
  private val client: HttpClient,
  private val timeoutMillis: Long,
  /** Suspending sleep between poll attempts. */
  private val delay: suspend (Long) -> Unit,
  private val clientId: String,
  private val backoffMillis: (Int) -> Long,
  private val maxClusterAttempts: Int,
  private val zone: ZoneId?,
) : RemoteHook {

  /**
   * Translates [request] onto the peer's Projects tree, submits it, and
   * blocks until the peer reports the job as finished (or still running).
   * If the peer would apply different stacking settings than were sent,
   * the job is cancelled instead of run.
   */
  public fun submitJob(
    request: StackRunRequest,
    progress: ProgressSink,
    isCancelled: () -> Boolean,
    listener: RemoteJobListener = RemoteJobListener.none(),
    onGroup: (StackGroupExecution) -> Unit = {},
  ): RemoteJobResult = runBlocking {
    val root = projectRoot()
      ?: return@runBlocking errorResult(
        "This machine has no Projects folder set (App settings › Paths), so nothing can be " +
          "translated onto $peerLabel's tree."
      )
    // Nothing has been sent yet, so no remote cancel is needed.
    if (isCancelled()) {
      return@runBlocking errorResult("cancelled before it was sent to $peerLabel")
    }
    RemoteCompatibility.hardIncompatibility(request.graph, request.settings)?.let { rejection ->
      return@runBlocking errorResult(rejection)
    }
    // Counted locally so wire frame indices can be mapped back to local frames.
    val frames = localFrames(request)
    val stack = when (val translation = RemoteJob.Stack.translate(request, root)) {
      is Translation.OutsideRoot -> return@runBlocking errorResult(
        "${translation.path} is outside this machine's own Projects tree (App settings › Paths)."
      )
      is Translation.Translated -> translation.value
    }
    // Local frame indices must line up one-to-one with the wire frames.
    check(stack.frames.size == frames.size) {
      "RemoteJobExecutor counted ${frames.size} local frame(s) but built ${stack.frames.size} " +
        "wire frame(s) for the same groups — the two orderings have diverged; refusing rather " +
        "than mis-map a frame index."
    }
    // The settings compared below are read from this same encoded payload, so the check runs
    // against exactly what goes over the wire.
    val payload = WireFormat.json.encodeToJsonElement(RemoteJob.serializer(), stack).jsonObject
    val sentSettings = payload["settings"] as? JsonObject
    val submittedAt = clock()
    val settingsHash = SettingsFingerprint.of(stack)
    // A non-null message from the listener vetoes the run before anything reaches the peer.
    listener.beforeSubmit(
      SubmissionPlan(submittedAt, peerLabel, frames, settingsHash, null, stack.frames.size)
    )?.let { veto ->
      return@runBlocking errorResult(veto)
    }
    val accepted = when (val outcome = submit(payload, stack.frames.size, settingsHash, progress, listener)) {
      is SubmitOutcome.Refused ->
        return@runBlocking errorResult(outcome.message).copy(retryable = outcome.retryable)
      is SubmitOutcome.Unreachable -> return@runBlocking RemoteJobResult(
        RemoteRunState.Failed(outcome.message, emptyList()),
        null,
        unreachable = true,
      )
      is SubmitOutcome.Accepted -> outcome
    }
    val job = jobInfo(accepted, submittedAt)
    listener.submitted(job)
    val effectiveSettings = accepted.effectiveSettings
    // Settings are compared only when both sides are present; if the peer reports no effective
    // settings, the job runs unchecked.
    if (sentSettings != null && effectiveSettings != null) {
      val differences = WireFormat.differences(sentSettings, effectiveSettings)
      if (differences.isNotEmpty()) {
        // A failed cancel is ignored; the status is re-read so the result shows the peer's own
        // view, falling back to the submitted status when none comes back.
        runCatching { cancelJob(accepted.jobId) }
        val status = currentStatus(accepted.jobId)
        return@runBlocking RemoteJobResult(
          RemoteRunState.Cancelled(
            "$peerLabel would run this with different stacking settings than sent, so the job " +
              "was cancelled: " + differences.joinToString("; ") { it.description }
          ),
          job.copy(status = status ?: job.status),
        )
      }
    }
    val polled = poll(accepted.jobId, progress, isCancelled)
    val state: RemoteRunState = when (polled) {
      is PollOutcome.Failed -> RemoteRunState.Failed(polled.message, polled.log)
      is PollOutcome.Finished -> completedState(polled.outcome, polled.detail, frames, root)
    }
    // A job still running on the peer returns without fetching its record or reporting groups to
    // onGroup.
    if (polled.status == "running") {
      return@runBlocking RemoteJobResult(state, job)
    }
    (state as? RemoteRunState.Completed)?.execution?.groups?.forEach(onGroup)
    // A failed record fetch is tolerated: timestamps, executor and message fall back to the
    // submitted job's values, and finishedAt stays null.
    val record = runCatching { fetchRecord(accepted.jobId) }.getOrNull()
    RemoteJobResult(
      state,
      job.copy(
        startedAt = record?.startedAt ?: job.startedAt,
        finishedAt = record?.finishedAt,
        status = polled.status,
        executor = record?.executor ?: job.executor,
        message = record?.message ?: job.message,
      ),
    )
  }
}
