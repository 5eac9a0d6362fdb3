package com.taldarix.nightfront.ui

import java.io.File

/**
 * Passes [file] and [remaining] to [FileActions.removeFile].
 */
internal suspend fun writeList(file: File, remaining: List<String>) {
  // The second argument is always true; remaining is passed by name.
  FileActions.removeFile(file, true, referencedSiteIds = remaining)
}
