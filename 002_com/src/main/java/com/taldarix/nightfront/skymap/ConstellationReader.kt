package com.taldarix.nightfront.skymap

/** Pure-JVM parser for the bundled constellation text resources. */
object ConstellationReader {

  /** Loads the bundled constellation line figures, or null if the resource is missing. */
  fun loadLines(): List<ConstellationPath>? = loadResource("constellation-lines.txt")

  /** Loads the bundled constellation boundaries, or null if the resource is missing. */
  fun loadBoundaries(): List<ConstellationPath>? =
    loadResource("constellation-boundaries.txt")

  /** Parses one constellation file: a line per constellation, "AB ra dec ra dec ...". */
  fun parseLines(lines: Sequence<String>): List<ConstellationPath> =
    lines
      .map(::trimLine)
      .filter(::isDataLine)
      .map(::parseEntry)
      .toList()

  private fun trimLine(line: String): String = line.trim()

  private fun isDataLine(line: String): Boolean = line.isNotEmpty() && !line.startsWith("#")

  private fun parseEntry(line: String): ConstellationPath {
    // Splitting on single spaces and dropping empty tokens tolerates runs of spaces, but tabs are
    // not treated as separators.
    val tokens = line.split(' ').filter { it.isNotEmpty() }
    // The first token is the abbreviation. A non-numeric coordinate throws NumberFormatException.
    val coordinates = tokens.drop(1).map { it.toDouble() }
    // Coordinates come as ra,dec pairs, so an odd count fails with IllegalArgumentException.
    require(coordinates.size % 2 == 0) { "odd coordinate count for ${tokens[0]}" }
    return ConstellationPath(
      abbreviation = tokens[0],
      raDeg = DoubleArray(coordinates.size / 2) { coordinates[2 * it] },
      decDeg = DoubleArray(coordinates.size / 2) { coordinates[2 * it + 1] },
    )
  }

  private fun loadResource(resourceName: String): List<ConstellationPath>? {
    val stream =
      ConstellationReader::class.java.getResourceAsStream("/skymap/$resourceName") ?: return null
    // parseLines finishes its toList before use closes the stream, and the stream is closed even
    // if parsing throws.
    return stream.use { parseLines(it.bufferedReader().lineSequence()) }
  }
}
