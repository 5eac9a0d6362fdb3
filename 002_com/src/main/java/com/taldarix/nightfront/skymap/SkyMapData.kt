package com.taldarix.nightfront.skymap

import kotlin.math.cos
import kotlin.math.sin

/// The loaded sky map: the bundled star catalog plus the constellation polyline
/// resources. Stars are stored sorted brightest first.
class SkyMapData(
  catalog: StarCatalog?,
  constellationLines: List<ConstellationPath>?,
  constellationBoundaries: List<ConstellationPath>?,
) {
  /// Unit vectors, stars sorted brightest first (3 doubles per star).
  val vertices: DoubleArray?
  /// Per-star magnitudes, aligned with [vertices].
  val magnitudes: FloatArray?
  /// Line strips of unit vectors (3 doubles per vertex).
  val lines: List<DoubleArray>?
  val boundaries: List<DoubleArray>?
  val labels: List<LabelPosition>?

  init {
    if (catalog == null) {
      vertices = null
      magnitudes = null
    } else {
      // sortedWith is stable, so stars with equal magnitudes keep their catalog order.
      val order = (0 until catalog.count).sortedWith(MagnitudeComparator(catalog))
      val buffer = DoubleArray(3 * catalog.count)
      val mags = FloatArray(catalog.count)
      var slot = 0
      for (s in order) {
        setVector(buffer, slot++, catalog.raDeg[s].toDouble(), catalog.decDeg[s].toDouble())
        // slot has already been incremented, so slot - 1 is the entry just written.
        mags[slot - 1] = catalog.mag[s]
      }
      vertices = buffer
      magnitudes = mags
    }
    lines = constellationLines?.map { toVectors(it, closed = false) }
    boundaries = constellationBoundaries?.map { toVectors(it, closed = true) }
    // Labels come from the line figures, not the boundaries, and are null when the lines resource
    // is missing.
    labels = constellationLines?.let { CatalogLayout.buildLabels(it) }
  }

  companion object {
    fun create(): SkyMapData =
      SkyMapData(
        StarCatalog.loadBundled(),
        ConstellationReader.loadLines(),
        ConstellationReader.loadBoundaries(),
      )

    /** Flattens a path to line-strip unit vectors; closed paths repeat the first vertex. */
    private fun toVectors(path: ConstellationPath, closed: Boolean): DoubleArray {
      // A closed path gets one extra vertex and an empty path stays empty. For example, 4 boundary
      // points give 5 vertices, or 15 doubles.
      val n = path.pointCount + (if (closed && path.pointCount > 0) 1 else 0)
      val buffer = DoubleArray(3 * n)
      for (i in 0 until n) {
        val source = if (i < path.pointCount) i else 0
        setVector(buffer, i, path.raDeg[source], path.decDeg[source])
      }
      return buffer
    }

    private fun setVector(buffer: DoubleArray, slot: Int, racDeg: Double, decDeg: Double) {
      val ra = Math.toRadians(racDeg)
      val dec = Math.toRadians(decDeg)
      // For example, dec 90° maps to (0, 0, 1) and ra 0, dec 0 maps to (1, 0, 0).
      buffer[3 * slot] = cos(dec) * cos(ra)
      buffer[3 * slot + 1] = cos(dec) * sin(ra)
      buffer[3 * slot + 2] = sin(dec)
    }
  }
}

/// Orders star indices by magnitude, brightest first.
private class MagnitudeComparator(private val catalog: StarCatalog) : Comparator<Int> {
  /**
   * Ascending order puts the brightest first, because a lower magnitude is brighter.
   */
  override fun compare(a: Int, b: Int): Int =
    compareValues(catalog.mag[a], catalog.mag[b])
}
