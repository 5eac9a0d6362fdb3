package com.taldarix.nightfront.ui.components

import kotlin.math.abs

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

/** The median of [values]; NaN when there are none. */
private fun medianOf(values: FloatArray): Float {
  if (values.isEmpty()) return Float.NaN
  val sorted = values.sortedArray()
  val mid = sorted.size / 2
  return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2f
}

/**
 * A sky frame stands out when its background is brighter than the night's typical background by
 * more than three robust sigmas (1.4826 × the median absolute deviation): haze, moonlight or
 * clouds lift the sky, so only the upward side counts. Fewer than three frames judge nothing.
 */
private fun isSpike(median: Float, medians: FloatArray): Boolean {
  if (medians.size < 3) return false
  val center = medianOf(medians)
  val mad = medianOf(FloatArray(medians.size) { abs(medians[it] - center) })
  val sigma = 1.4826f * mad
  return if (sigma > 0f) median - center > 3f * sigma else median > center
}

/**
 * A flat stands out when its level differs from the group's median level by more than 5 % either
 * way: the flats of one group are taken at one brightness.
 */
private fun deviatesFromMedian(median: Float, medians: FloatArray): Boolean {
  if (medians.size < 2) return false
  val center = medianOf(medians)
  if (center <= 0f) return false
  return abs(median - center) / center > 0.05f
}
