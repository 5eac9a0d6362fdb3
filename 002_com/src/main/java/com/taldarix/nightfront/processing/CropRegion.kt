package com.taldarix.nightfront.processing

/**
 * A crop on the sensor: where it sits, how big it is, the pool [factor], and the
 * pooled size that results.
 */
class CropRegion private constructor(
  val originX: Int,
  val originY: Int,
  val extentWidth: Int,
  val extentHeight: Int,
  val factor: Int,
) {
  val alignedWidth = PreviewLoader.ceilDiv(extentWidth, factor)
  private val alignedHeight = PreviewLoader.ceilDiv(extentHeight, factor)

  val alignedPixelCount: Int
    get() = alignedWidth * alignedHeight

  /** The sensor statistics request for this region, the extent and the given levels. */
  fun buildRequest(sensor: SensorModel, cfaPattern: String?, blackLevel: Float, whiteLevel: Float): SensorStats {
    val offset = sensor.summarize(blackLevel, whiteLevel)
    return SensorStats(
      width = alignedWidth,
      height = alignedHeight,
      sourceWidth = extentWidth,
      sourceHeight = extentHeight,
      poolFactor = factor,
      cfaPattern = cfaPattern,
      blackLevel = blackLevel,
      whiteLevel = whiteLevel,
      samples = sensor.sums,
      peakSample = offset.peak,
      clippedCells = offset.clippedCells,
    )
  }

  companion object {
    /**
     * Builds the region at the given origin and extent, kept inside the sensor. The
     * pool factor is derived from [poolFactor] in steps of the CFA pixel group (2 with
     * a pattern, 1 without), and the origin is aligned down to that factor.
     */
    fun create(
      sensorWidth: Int,
      sensorHeight: Int,
      originX: Int,
      originY: Int,
      extentWidth: Int,
      extentHeight: Int,
      cfaPattern: String?,
      poolFactor: Int,
    ): CropRegion {
      val pixelGroup = if (cfaPattern.isNullOrBlank()) 1 else 2
      // A poolFactor below 1 counts as 1. With a CFA pattern the factor is always a multiple of 2,
      // so pooling covers whole pixel groups.
      val factor = PreviewLoader.ceilDiv(poolFactor.coerceAtLeast(1), pixelGroup) * pixelGroup
      // The origin is clamped first and then aligned down, which keeps it inside the sensor. For
      // example, originX 7 with factor 2 becomes 6.
      val x = alignDown(originX.coerceIn(0, (sensorWidth - 1).coerceAtLeast(0)), factor)
      val y = alignDown(originY.coerceIn(0, (sensorHeight - 1).coerceAtLeast(0)), factor)
      // The extent is clamped so the region stays inside the sensor, and is at least one pixel.
      val width = extentWidth.coerceAtMost(sensorWidth - x).coerceAtLeast(1)
      val height = extentHeight.coerceAtMost(sensorHeight - y).coerceAtLeast(1)
      return CropRegion(x, y, width, height, factor)
    }

    /**
     * Here value is never negative, so subtracting the remainder rounds down.
     */
    private fun alignDown(value: Int, step: Int) = value - value % step
  }
}
