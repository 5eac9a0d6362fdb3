/*
 * Holds a telescope and camera setup and derives the effective focal length, sensor size in
 * millimetres, field of view, focal ratio and image scale on every read. Nothing is cached. The
 * field of view and image scale come from AngleUnits, using the effective focal length.
 */
package com.taldarix.nightfront.model

import com.taldarix.nightfront.astro.AngleUnits

data class ImagingOptics(
  val focalLengthMm: Double,
  val sensorWidthPx: Int,
  val sensorHeightPx: Int,
  val pixelSizeUm: Double,
  val reducerFactor: Double,
  val apertureMm: Double?,
) {
  /**
   * The reducer scales the focal length; 1000 mm with a 0.8 reducer gives 800 mm.
   */
  val effectiveFocalLengthMm: Double
    get() = focalLengthMm * reducerFactor

  /**
   * Microns to millimetres; 6000 px at 3.76 µm gives 22.56 mm.
   */
  val sensorWidthMm: Double
    get() = sensorWidthPx * pixelSizeUm / 1000.0

  val sensorHeightMm: Double
    get() = sensorHeightPx * pixelSizeUm / 1000.0

  val fovWidthDeg: Double
    get() = AngleUnits.FovCalculator.fov(this).widthDeg

  val fovHeightDeg: Double
    get() = AngleUnits.FovCalculator.fov(this).heightDeg

  /**
   * This is null when no aperture is set.
   */
  val focalRatio: Double?
    get() = focalRatio(focalLengthMm, reducerFactor, apertureMm)

  val imageScale: Double
    get() = AngleUnits.imageScale(pixelSizeUm, effectiveFocalLengthMm)

  companion object {
    fun create(
      focalLengthMm: Double?,
      sensorWidthPx: Int?,
      sensorHeightPx: Int?,
      pixelSizeUm: Double?,
      reducerFactor: Double?,
      apertureMm: Double?,
    ): ImagingOptics? {
      // Any missing or non-positive size returns null instead of building unusable optics.
      if (focalLengthMm == null || focalLengthMm <= 0.0) return null
      if (sensorWidthPx == null || sensorWidthPx <= 0) return null
      if (sensorHeightPx == null || sensorHeightPx <= 0) return null
      if (pixelSizeUm == null || pixelSizeUm <= 0.0) return null
      // A missing reducer means none (1.0), but an explicit non-positive one rejects.
      val reducerValue = reducerFactor ?: 1.0
      if (reducerValue <= 0.0) return null
      // A bad aperture only drops the focal ratio, keeping the rest usable.
      val apertureValue = if (apertureMm != null && apertureMm > 0.0) apertureMm else null
      return ImagingOptics(focalLengthMm, sensorWidthPx, sensorHeightPx, pixelSizeUm, reducerValue, apertureValue)
    }

    fun focalRatio(focalLengthMm: Double?, reducerFactor: Double?, apertureMm: Double?): Double? {
      if (focalLengthMm == null || focalLengthMm <= 0.0) return null
      if (apertureMm == null || apertureMm <= 0.0) return null
      val reducerValue = reducerFactor ?: 1.0
      // For example, 1000 mm, reducer 0.8 and aperture 100 mm give 8.0.
      return (focalLengthMm * reducerValue) / apertureMm
    }
  }
}
