package com.taldarix.nightfront.ui

import com.taldarix.nightfront.store.SharedStore2
import java.io.File
import java.nio.file.Path

/**
 * Returns the ids [SharedStore2.idsAlongside] finds for [path] and [file],
 * or null if [path] is null or the lookup fails.
 */
internal fun readFileSet(
  path: Path?,
  file: File,
): Set<String>? = try {
  // A null path throws here and is caught below, giving null.
  SharedStore2.idsAlongside(path!!, file.toPath())
} catch (e: Throwable) {
  null
}
