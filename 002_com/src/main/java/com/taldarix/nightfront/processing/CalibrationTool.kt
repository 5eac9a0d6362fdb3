/*
 * Lists the calibration backends, each pairing an id and label with the master format it produces
 * and the master formats it refuses.
 */
package com.taldarix.nightfront.processing

/**
 * The selectable calibration backends.
 */
enum class CalibrationTool(val id: String, val label: String, val masterFormat: FrameType, val refusedMasterFormats: Set<FrameType>) {
  PIXINSIGHT("pixinsight", "PixInsight", FrameType.XISF, setOf(FrameType.FITS)),
  SIRIL("siril", "Siril", FrameType.FITS, emptySet());

  companion object {
    /**
     * A null or unmatched id falls back to PIXINSIGHT.
     */
    fun findById(id: String?): CalibrationTool = entries.firstOrNull { it.id == id } ?: PIXINSIGHT
    /**
     * Throws unless exactly one backend has this master format.
     */
    fun findByMasterFormat(format: FrameType): CalibrationTool = entries.single { it.masterFormat == format }
  }
}
