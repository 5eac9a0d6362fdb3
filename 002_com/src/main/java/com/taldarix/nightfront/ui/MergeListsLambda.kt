package com.taldarix.nightfront.ui

import java.io.File

/**
 * Appends the files related to [other] to those related to [file] and hands
 * the combined list to [FileActions.readFiles]. [other] is skipped when it
 * has the same absolute path as [file].
 */
internal suspend fun mergeLists(file: File, other: File?) {
  // Absolute paths are compared as strings, so ".." or symlinked spellings count as different.
  val toMerge = FileActions.listRelatedFiles(file) +
    (other?.takeIf { it.absolutePath != file.absolutePath }
      ?.let { FileActions.listRelatedFiles(it) } ?: emptyList())
  FileActions.readFiles(toMerge)
}
