package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.ResolvedMaster
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Moves [master] into the library folder [target], records the move on
 * [blink], rescans the library and reports any failure. The status is
 * cleared when done, whatever the outcome.
 */
class ImportFileTask(
  private val master: ResolvedMaster,
  private val rig: RigView,
  private val blink: BlinkReviewer,
  private val target: Path,
) {
  suspend fun runSuspend() {
    try {
      val moved = withContext(Dispatchers.Default) {
        MoveFileAction(target, master, blink).runSuspend()
      }

      // Null when nothing went wrong, else the error to report.
      val namerError = withContext(Dispatchers.Default) {
        ProjectNamer(blink, rig, moved, master).runSuspend()
      }

      // A differing name means the wanted name was taken and a fallback name was used.
      val renamed = moved.fileName.toString() != master.header.path.fileName.toString()
      val note = StatusMessages.movedAnnotationNotice(
        from = master.header.path.fileName.toString(),
        to = rig.index.libraryFolder + File.separator + blink.folderFor(master.calibration) + File.separator + moved.fileName,
        renamed = renamed,
      ).also {
        blink.appendOutput(it)
        blink.showStatus(it)
      }

      blink.refresh()

      // A naming failure is reported only after the move and rescan, which still stand.
      if (namerError != null) {
        blink.reportError(StatusMessages.annotationSaveFailedNotice(namerError))
      }
    } catch (e: Exception) {
      // Cancellation is rethrown so the coroutine stops, rather than being shown as a failed move.
      if (e is CancellationException) throw e
      val message = e.message ?: e::class.simpleName
      blink.reportError("Move to library failed: $message")
    } finally {
      // This runs on success, failure and cancellation alike.
      blink.clearStatus()
    }
  }
}
