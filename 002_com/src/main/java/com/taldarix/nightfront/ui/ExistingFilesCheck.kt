/*
 * Keeps the source's frame headers whose files still exist on disk, and pairs them with whether
 * any frame's parent folder is still a directory.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.FrameHeader
import java.nio.file.Files

class ExistingFilesCheck(
  private val source: BlinkReviewer.BlinkSource,
) {
  suspend fun runSuspend(): Pair<List<FrameHeader>, Boolean> {
    val frames = source.headers
    val existing = frames.filter { Files.exists(it.path) }
    // Whether any frame's parent folder still exists.
    val parentExists = frames.any { it.path.parent?.let(Files::isDirectory) == true }
    return existing to parentExists
  }
}
