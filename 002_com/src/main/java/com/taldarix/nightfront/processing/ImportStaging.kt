package com.taldarix.nightfront.processing

import java.nio.file.Path

/** Result of staging the files of an intake folder. */
data class ImportStaging(
  val intake: Path,
  val staged: List<StagedFrame>,
  val alreadyImported: List<AlreadyImported>,
  val refused: List<RefusedFrame>,
  val failed: List<FailedFrame>,
) {
  /** Original paths of every staged or already imported file, without duplicates. */
  fun allSourcePaths(): List<Path> = (staged.map { it.source } + alreadyImported.map { it.source }).distinct()

  /** Map from each normalized original path to where it was staged or already exists; the first entry wins. */
  fun destinationByPath(): Map<Path, Path> = buildMap {
    // Staged entries go in first, so they win over an already imported entry with the same
    // normalized path.
    for (s in staged) putIfAbsent(s.source.normalize(), s.staged)
    for (a in alreadyImported) putIfAbsent(a.source.normalize(), a.existing)
  }
}
