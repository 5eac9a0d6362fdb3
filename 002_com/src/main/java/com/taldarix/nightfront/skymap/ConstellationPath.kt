package com.taldarix.nightfront.skymap

/// One constellation outline: catalog coordinates (degrees) of each vertex.
class ConstellationPath(
  val abbreviation: String,
  val raDeg: DoubleArray,
  val decDeg: DoubleArray,
) {
  /**
   * raDeg and decDeg are expected to be the same length; the count follows raDeg.
   */
  val pointCount: Int
    get() = raDeg.size
}
