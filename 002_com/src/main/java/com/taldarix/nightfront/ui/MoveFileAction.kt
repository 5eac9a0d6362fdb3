package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.ResolvedMaster
import java.nio.file.Files
import java.nio.file.Path

/**
 * Ensures the library directory [dir] exists and moves [master]'s file into
 * it: under its own filename if free, else under [BlinkReviewer.targetFor]'s
 * fallback. A file that is identical to the one already there is refused.
 */
class MoveFileAction(
  private val dir: Path,
  private val master: ResolvedMaster,
  private val blink: BlinkReviewer,
) {
  suspend fun runSuspend(): Path {
    Files.createDirectories(dir)
    val wanted = dir.resolve(master.header.path.fileName)
    // A name clash is either an identical file (same size and
    // [BlinkReviewer.sameFile]), which is refused, or a different file,
    // which gets another target name.
    val target = if (Files.exists(wanted)) {
      // Comparing sizes is a cheap pre-check before sameFile. If either size can't be read, the
      // files count as different, so the file gets a fallback name instead of being refused.
      val sameSize = try {
        Files.size(wanted) == Files.size(master.header.path)
      } catch (e: Throwable) {
        false
      }
      if (sameSize && blink.sameFile(wanted, master.header.path)) {
        error("${wanted.fileName} is already in the library (identical file) — use Remove duplicate on this one")
      }
      blink.targetFor(dir, master)
    } else {
      wanted
    }
    // With no copy options, this throws rather than overwriting a file already at the target.
    Files.move(master.header.path, target)
    return target
  }
}
