package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.processing.Photometry
import com.taldarix.nightfront.processing.PhotometryEnvironment
import com.taldarix.nightfront.processing.PhotometryInput
import com.taldarix.nightfront.remote.ProgressSink
import com.taldarix.nightfront.remote.RemoteConfig
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PhotometryController {

  /**
   * The photometry job for one frame: the frame is looked up again in the current selection,
   * measured through [RemoteExecutor], and the result or failure is reported on [task].
   * The progress message is cleared and the controls refreshed however the job ends.
   */
  private fun photometryJob(
      frame: Photometry.Frame,
      jobName: String,
      endpoints: List<RemoteConfig.Endpoint>,
      label: String,
      task: TaskHandle,
      selection: Selection?,
      project: ProjectState,
      mode: Pair<PhotometryRunner.Mode, PhotometryRunner.Options>,
      outputPath: Path?,
      environment: PhotometryEnvironment,
      workPath: Path,
  ): suspend CoroutineScope.() -> Unit = {
    try {
      // Normalised so that relative paths or redundant segments still match the selection paths,
      // which are normalised the same way.
      val target = frame.source().path().toAbsolutePath().normalize()
      val result = RemoteExecutor.run(jobName, endpoints, this@PhotometryController) {
        withContext(Dispatchers.IO) {
          // A null selection or no matching frame makes this block yield null instead of
          // measuring.
          selection
              ?.let { findFrames(it, project.snapshot().folders()).first }
              ?.firstOrNull { it.source().path().toAbsolutePath().normalize() == target }
              ?.let { PhotometryInput.fromFrame(it) }
              ?.let { request ->
                PhotometryRunner.measure(
                    request, mode.first, mode.second, outputPath!!, photometrySettings(),
                    environment, workPath, AppVersion.current(), task as ProgressSink,
                    { isCancelled() },
                )
              }
        }
      }
      if (result == null) {
        // The frame is no longer part of the selection.
        val message = Messages.frameNotFound(label)
        reportFailure(task, message)
        task.fail(message)
      } else {
        // A missing count is reported as 0.
        task.complete(result.count() ?: 0, result.summary())
        applyResult(task, frame, result)
      }
    } catch (e: Exception) {
      // Cancellation is rethrown so the coroutine stops and is not reported as a failed photometry
      // run.
      if (e is CancellationException) throw e
      // An exception without a message is reported by its class name.
      reportFailure(task, "Photometry $label failed: ${e.message ?: e::class.simpleName}")
    } finally {
      // This also runs on cancellation, so the progress message never outlives the job.
      progressMessage = null
      refreshControls()
    }
  }

  /**
   * Compares [frame] with its counterpart at [target] in the current selection; a ready
   * outcome is evaluated at once, publishing its progress as the progress message.
   */
  private fun comparisonTask(
      selection: Selection?,
      frame: Photometry.Frame,
      project: ProjectState,
      target: Path,
  ): suspend () -> Pair<Photometry.Outcome, Photometry.Measurement?> = {
    withContext(Dispatchers.IO) {
      val match = selection
          ?.let { findFrames(it, project.snapshot().folders()).first }
          ?.firstOrNull { it.source().path().toAbsolutePath().normalize() == target }
      // The match is null when the selection is null or no frame has the target path.
      val outcome = Photometry.compare(frame, match)
      if (outcome is Photometry.Outcome.Ready) {
        outcome to Photometry.evaluate(
            outcome.plan(),
            onProgress = { done, total, stage ->
              progressMessage = ProgressText.format(done, total, stage)
            },
            isCancelled = { isCancelled() },
        )
      } else {
        // Only a ready outcome is evaluated; any other outcome carries no measurement.
        outcome to null
      }
    }
  }
}
