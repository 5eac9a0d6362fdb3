package com.taldarix.nightfront.processing

import java.nio.file.Path

/** A source file considered for import. */
data class ImportCandidate(
  val source: Path,
  val sizeBytes: Long,
  val locality: PathLocality,
)
