package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * The frames of one debayer run, the CFA pattern they share, the folder the output
 * goes to, and the path of the run's result file.
 */
data class DebayerRun(
  val frames: List<Path>,
  val cfaPattern: String,
  val outputDirectory: Path,
  val resultPath: Path,
)
