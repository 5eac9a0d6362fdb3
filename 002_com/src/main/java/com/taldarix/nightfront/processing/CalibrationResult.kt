package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * The outcome of assembling the cosmetic step of a calibration: either a [Ready]
 * step to hand to the writer, or a [Refused] explanation of why calibration was
 * not started.
 */
sealed class CalibrationResult {

  /**
   * The cosmetic step to hand to the writer. [defectMapSha256] is the checksum of
   * the defect map it applies, or null when it applies none.
   */
  data class Ready(val cosmetic: CalibrationCosmetic, val defectMapSha256: String?) : CalibrationResult()

  /**
   * The message is the whole text shown to the user, and every refusal here ends with "Calibration
   * was not started."
   */
  data class Refused(val message: String) : CalibrationResult()

  companion object {

    /**
     * Builds the cosmetic step the settings ask for, reading and parsing the defect
     * map they name from disk. With no map set, or outside the PixInsight workflow,
     * it returns a step without a defect map.
     */
    fun from(settings: CosmeticCorrectionSettings, tool: CalibrationTool): CalibrationResult {
      val mapPath = settings.defectMapPath
      // A blank path counts as no map. A map set for any tool other than PixInsight is ignored,
      // not refused.
      if (mapPath.isNullOrBlank() || tool != CalibrationTool.PIXINSIGHT) {
        return Ready(CalibrationCosmetic(settings), defectMapSha256 = null)
      }

      val descriptor = "set in Processing › Settings › Calibration › Cosmetic correction for this imaging system"
      val path = try {
        Path.of(mapPath)
      } catch (invalid: InvalidPathException) {
        return Refused(
          "The defect map \"$mapPath\" is not a valid path ($descriptor): " +
            "${invalid.reason}. Calibration was not started.",
        )
      }
      // A missing path and a path that is not a regular file, such as a folder, get separate
      // messages.
      if (!Files.exists(path)) {
        return Refused(
          "The defect map $mapPath does not exist ($descriptor). Calibration was not " +
            "started — point the setting at the map, or clear it to calibrate without one.",
        )
      }
      if (!Files.isRegularFile(path)) {
        return Refused("The defect map $mapPath is not a file ($descriptor). Calibration was not started.")
      }
      // Any read failure becomes a refusal instead of propagating. The exception's class name
      // stands in when it has no message.
      val raw = try {
        Files.readAllBytes(path)
      } catch (error: Exception) {
        return Refused(
          "The defect map $mapPath could not be read ($descriptor): ${error.message ?: error::class.simpleName}. " +
            "Calibration was not started.",
        )
      }
      // The map is parsed as a whole up front, after dropping a leading byte order mark;
      // any bad line refuses it.
      val parsed = DefectMapParser.parseDefectMap(raw.toString(Charsets.UTF_8).removePrefix("\uFEFF"))
      if (!parsed.isClean) {
        // Only the first three errors are listed. An error with a line number of 0 or below is not
        // tied to a line. For example, 5 errors list three plus "(and 2 more bad line(s))".
        val firstError = parsed.errors.take(3).joinToString("; ") { error ->
          if (error.lineNumber > 0) "line ${error.lineNumber}: ${error.message}" else error.message
        }
        val more = (parsed.errors.size - 3).takeIf { it > 0 }?.let { " (and $it more bad line(s))" } ?: ""
        return Refused(
          "The defect map $mapPath cannot be used — $firstError$more. A map with any bad line is refused whole, " +
            "because half a map looks exactly like a working one. Calibration was not started.",
        )
      }
      val cosmetic = CalibrationCosmetic(settings, parsed.rows)
      // A warning from the cosmetic step refuses the run instead of letting it go ahead with the
      // warning.
      cosmetic.warning()?.let { warning -> return Refused("$warning Calibration was not started.") }
      // The checksum covers the raw bytes as read, including any byte order mark, not the decoded
      // text.
      return Ready(cosmetic, defectMapSha256 = DefectMapParser.sha256Hex(raw))
    }

    /**
     * The same decision as [from], made from a defect map that has already been read
     * and checksummed elsewhere.
     *
     * With no map set, or outside the PixInsight workflow, it returns a step without a
     * defect map and looks at neither [defects] nor [defectMapSha256].
     */
    fun from(
      settings: CosmeticCorrectionSettings,
      defects: List<DefectMapRow>,
      defectMapSha256: String?,
      tool: CalibrationTool,
    ): CalibrationResult {
      val mapPath = settings.defectMapPath
      if (mapPath.isNullOrBlank() || tool != CalibrationTool.PIXINSIGHT) {
        return Ready(CalibrationCosmetic(settings), defectMapSha256 = null)
      }

      val cosmetic = CalibrationCosmetic(settings, defects)
      cosmetic.warning()?.let { warning -> return Refused("$warning Calibration was not started.") }
      // The warning is checked first, so it takes precedence over a missing checksum. A blank
      // checksum counts as missing.
      if (defectMapSha256.isNullOrBlank()) {
        return Refused(
          "The defect map $mapPath arrived without the checksum of the file it was read from, so this run could not " +
            "record which map it applied. Calibration was not started.",
        )
      }
      return Ready(cosmetic, defectMapSha256)
    }

    /**
     * The defect-corrected output paths of every job's masters under [rootDirectory],
     * without duplicates, keeping only those that exist on disk.
     */
    fun collectExistingFrames(jobs: List<CalibrationJob>, rootDirectory: Path): List<Path> = jobs
      .flatMap { job ->
        val outputDirectory = PixInsightScriptWriter.resolveJobDirectory(
          rootDirectory,
          job.filter,
          job.panel,
        )
        // Several jobs may yield the same path, so duplicates are dropped before checking the
        // disk.
        job.lights.map {
          PixInsightScriptWriter.defectCorrectedPath(PixInsightScriptWriter.xisfOutputPath(outputDirectory, it))
        }
      }
      .distinct()
      .filter { path -> Files.exists(path) }
  }
}
