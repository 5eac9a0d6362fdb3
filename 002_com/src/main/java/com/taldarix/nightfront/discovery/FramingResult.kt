package com.taldarix.nightfront.discovery

/**
 * The framing [FramingPlanner] chose for a target: the [grid] whose fit [value] (0..1, 1 when the
 * target fills half the frame) was best, that grid's [bestExposureScore], and whether the size was
 * unknown or the shape taken as circular for lack of a minor axis.
 */
data class FramingResult(
    val value: Double,
    val grid: MosaicExtent,
    val bestExposureScore: Double,
    val unknownSize: Boolean,
    val circularAssumption: Boolean,
) {
    val normalizedScore: Double get() = value
    val score: Double get() = value
    val extent: MosaicExtent get() = grid
    val coverage: Double get() = bestExposureScore
    val sizeUnknown: Boolean get() = unknownSize
    val shapeUnknown: Boolean get() = circularAssumption
}
