package com.taldarix.nightfront.ui.components

/**
 * How a frame's median is judged to stand out from the others'.
 */
internal enum class OutlierRule {
  /** Judged by [isSpike]. */
  SKY_HAZE,

  /** Judged by [deviatesFromMedian]. */
  FLAT_LEVEL,
  ;

  /**
   * Every rule gets the same inputs: one frame's median and the medians it is compared against.
   */
  internal fun isOutlying(median: Float, medians: FloatArray): Boolean =
    when (this) {
      SKY_HAZE -> isSpike(median, medians)
      FLAT_LEVEL -> deviatesFromMedian(median, medians)
    }
}
