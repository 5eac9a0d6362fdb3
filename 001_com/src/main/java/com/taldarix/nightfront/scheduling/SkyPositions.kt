package com.taldarix.nightfront.scheduling

/**
 * Altitudes, altitude checks and separations, as parallel arrays.
 */
internal class SkyPositions(
   val altDeg: DoubleArray,
   val altOk: BooleanArray,
   val sepDeg: DoubleArray
)
