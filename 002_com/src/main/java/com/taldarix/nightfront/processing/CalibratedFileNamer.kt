package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Names of the calibrated `_c` files: the raw frame's base name followed by
 * `_c` and the extension of the chosen file format.
 */
object CalibratedFileNamer {

  /** Calibrated `_c` file for the raw frame inside the given directory, in the given format. */
  fun resolveOutput(dir: Path, light: Path, format: FrameType): Path =
    dir.resolve("${baseName(light)}_c.${format.extension}")

  /**
   * Every calibrated file name this frame could have carried, one per
   * FrameType in declaration order.
   */
  fun candidateNames(path: Path): List<String> =
    FrameType.entries.map { "${baseName(path)}_c.${it.extension}" }

  /**
   * The shared `_c`-name stem: the name up to its LAST dot, not its first,
   * since a base name can carry dots ("M31.v2.light.fit").
   */
  private fun baseName(path: Path): String = path.fileName.toString().substringBeforeLast('.', path.fileName.toString())

}
