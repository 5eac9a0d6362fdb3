package com.taldarix.nightfront.ui.components

import com.taldarix.nightfront.processing.StretchMode

/**
 * Everything that differs between one session style's screen and another's: the initial render
 * mode, the sparkline's label and tooltips, and how outliers are judged.
 */
internal data class BlinkSessionStyle(
  val initialMode: StretchMode = StretchMode.AUTO,
  val sparklineLabel: String = "sky",
  /** The sparkline's tooltip, describing what it plots and how it is scaled. */
  val sparklineTip: String =
    "Sky background — each frame's median, in capture order across the night. " +
      "The solid line is the frame you are on; a dashed line is the reference. " +
      "Frames not yet decoded are absent rather than drawn at zero. " +
      "Scaled to this night's own range, so it shows the SHAPE (a moonrise or haze hump) and " +
      "not an absolute level — the median in ADU is the number to its left.",
  /** The grouped sparkline's tooltip — null where grouping does not apply. */
  val groupedSparklineTip: String? =
    "Sky background — each frame's median, grouped by filter: one segment per filter, in capture " +
      "order within it, with a gap between filters and each filter scaled to itself. The solid line " +
      "is the frame you are on; a dashed line is the reference. Frames not yet decoded are absent " +
      "rather than drawn at zero. A segment shows its filter's SHAPE (a moonrise or haze " +
      "hump), not a level: a quiet filter still fills the box, and heights do not compare across " +
      "filters — the median in ADU is the number to its left.",
  val showSparklineSpan: Boolean = false,
  /** What makes a frame's median an outlier here — see [OutlierRule]. */
  val outlierRule: OutlierRule = OutlierRule.SKY_HAZE,
  /** Show the median as a fraction of full scale. */
  val showMedianOfFullScale: Boolean = false,
) {
  /**
   * SKY takes every default, so changing a constructor default also changes the sky style. LEVEL
   * overrides each field where it differs.
   */
  companion object {
    /** The default style. */
    val SKY = BlinkSessionStyle()

    /**
     * This is the style for flat groups. Each group is drawn to its own range, so the span is
     * shown to give the height a scale. The grouped tip is null because grouping does not apply,
     * and outliers are judged by FLAT_LEVEL.
     */
    val LEVEL =
      BlinkSessionStyle(
        initialMode = StretchMode.WINDOW,
        sparklineLabel = "level",
        sparklineTip =
          "Median of each flat in this group, in capture order. Drawn to this group's own " +
            "range, so a flat trace fills the box too — read the span, not the height.",
        groupedSparklineTip = null,
        showSparklineSpan = true,
        outlierRule = OutlierRule.FLAT_LEVEL,
        showMedianOfFullScale = true,
      )
  }
}
