package com.taldarix.nightfront.processing

/**
 * The cosmetic-correction settings and the defect-map rows handed to the
 * generated calibration script.
 */
data class CalibrationCosmetic(
  val settings: CosmeticCorrectionSettings,
  val defects: List<DefectMapRow> = emptyList(),
) {
  /**
   * Why this script must not run yet, or null when it may. The Row-defect
   * arm's mechanism is described in docs/pixinsight-cli-notes.md § A `Row`
   * defect writes ZEROS on a landscape frame.
   */
  fun warning(): String? {
    // A blank path counts as no map, so an empty or whitespace-only path behaves like null.
    val mapPath = settings.defectMapPath?.takeIf { it.isNotBlank() }
    // Checked first, because the range and Row checks below need rows to inspect.
    if (mapPath != null && defects.isEmpty()) {
      return "The defect map $mapPath is set, but none of its rows reached the calibration " +
        "script, so the run would silently calibrate without it. Read and parse the map " +
        "before generating the script."
    }
    if (mapPath == null) {
      return if (defects.isEmpty()) {
        null
      } else {
        "${defects.size} defect row(s) reached the calibration script, but no defect map is " +
          "set - nothing states where they came from."
      }
    }
    return when {
      // Range errors take precedence over Row lines, so a map with both gets only this warning.
      // Only the first offending row is quoted.
      defects.any { listOf(it.address, it.begin, it.end).any { v -> v !in 0..65535 } } -> {
        val bad = defects.first { listOf(it.address, it.begin, it.end).any { v -> v !in 0..65535 } }
        "The defect map $mapPath has a value outside 0..65535 " +
          "(${if (bad.isRow) "Row" else "Col"} ${bad.address} ${bad.begin} ${bad.end}); " +
          "PixInsight's CosmeticCorrection rejects it and the whole batch fails."
      }
      // Reached only when every value is within 0..65535. A map of Col lines alone yields null.
      defects.any { it.isRow } -> {
        val rows = defects.filter { it.isRow }
        "The defect map $mapPath has ${rows.size} Row line(s) (the first: Row " +
          "${rows.first().address} ${rows.first().begin} ${rows.first().end}). PixInsight's " +
          "CosmeticCorrection 1.4.1 writes ZEROS into part of every row defect it corrects on a landscape frame " +
          "and still reports success (measured on PixInsight 1.9.5, docs/pixinsight-cli-notes.md § A ROW defect writes ZEROS on a landscape frame). " +
          "Point the defect map at LinearDefectDetection's detected-columns file, or remove the " +
          "Row lines - Col lines are corrected correctly."
      }
      else -> null
    }
  }

  companion object {
    /** Default settings with no defect rows. */
    val default: CalibrationCosmetic = CalibrationCosmetic(CosmeticCorrectionSettings.DEFAULT)
  }
}
