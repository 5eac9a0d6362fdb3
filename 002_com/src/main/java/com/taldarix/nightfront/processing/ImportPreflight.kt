package com.taldarix.nightfront.processing

import java.nio.file.Path

/** The preflight summary shown before copying. */
data class ImportPreflight(
  val folder: Path,
  val candidates: List<ImportCandidate>,
  val unreadable: List<Pair<Path, String>> = emptyList(),
  val skipped: List<SkippedSource> = emptyList(),
) {
  val candidateCount: Int
    get() = candidates.size

  val totalBytes: Long
    get() = candidates.sumOf { it.sizeBytes }

  /** Files withheld from this run because their names read as calibration frames. Surfaced by [skipNotice]. */
  val skippedCount: Int
    get() = skipped.size

  /**
   * Only NOT_LOCAL counts here; any other locality is treated as present.
   */
  val nonLocalCount: Int
    get() = candidates.count { it.locality == PathLocality.NOT_LOCAL }

  /**
   * The size comes from [formatSize], so below 1 GiB it shows whole megabytes.
   */
  fun describeCopy(destination: String): String =
    "Copy $candidateCount ${if (candidateCount == 1) "file" else "files"} (${formatSize(totalBytes)}) from $folder to $destination."

  /** Non-null when some candidates are not on this machine yet. */
  fun fetchNotice(): String? =
    if (nonLocalCount > 0) {
      "$nonLocalCount of them ${if (nonLocalCount == 1) "is" else "are"} not on this machine yet and will be fetched first."
    } else {
      null
    }

  /** Non-null when the scan skipped calibration frames by name. */
  fun skipNotice(): String? {
    if (skippedCount <= 0) return null
    val markers = skipped.map { it.marker }.distinct()
    // Shows at most three distinct markers, then an ellipsis; a repeated marker appears once, but
    // every file counts in skippedCount.
    val shown = markers.take(3).joinToString(", ") + if (markers.size > 3) ", …" else ""
    return if (skippedCount == 1) {
      "1 file was skipped as a calibration frame by name ($shown). " +
        "Only names that positively read as a flat, dark or bias are skipped; " +
        "anything else is copied and checked by its header."
    } else {
      "$skippedCount files were skipped as calibration frames by name ($shown). " +
        "Only names that positively read as a flat, dark or bias are skipped; " +
        "anything else is copied and checked by its header."
    }
  }
}
