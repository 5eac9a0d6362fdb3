/*
 * Parses dotted numeric version strings, optionally prefixed with "v", and orders them part by
 * part, padding the shorter one with zeros. A "-" suffix marks a pre-release, which sorts below
 * the same numbers. A "+" suffix is accepted but ignored. Equality and hashing follow the
 * ordering.
 */
package com.taldarix.nightfront.update

class Version private constructor(
  private val parts: List<Int>,
  private val preRelease: Boolean
) : Comparable<Version> {

  override fun compareTo(other: Version): Int {
    val maxLen = maxOf(parts.size, other.parts.size)
    // Example: comparing 1.2 with 1.2.1 pads index 2 to 0 versus 1, so 1.2 is lower.
    for (i in 0 until maxLen) {
      val a = if (i < parts.size) parts[i] else 0
      val b = if (i < other.parts.size) other.parts[i] else 0
      val cmp = a.compareTo(b)
      if (cmp != 0) return cmp
    }
    // Reached only when all parts tie, so 1.0-pre sorts below 1.0.
    return if (preRelease == other.preRelease) 0
           else if (preRelease) -1
           else 1
  }

  override fun equals(other: Any?): Boolean =
    other is Version && compareTo(other) == 0

  // Trailing zero parts are ignored so that equal versions ("1.0" and "1") hash alike.
  override fun hashCode(): Int =
    parts.dropLastWhile { it == 0 }.hashCode() * 31 + preRelease.hashCode()

  override fun toString(): String =
    parts.joinToString(".") + if (preRelease) "-pre" else ""

  companion object PARSER {
    private val PATTERN = Regex("^v?(\\d+(?:\\.\\d+)*)([-+].*)?$")

    fun parse(text: String?): Version? {
      if (text == null) return null
      val trimVersion = text.trim()
      val result = PATTERN.matchEntire(trimVersion) ?: return null
      val parts = mutableListOf<Int>()
      for (part in result.groupValues[1].split('.')) {
        // A part too large for Int fails here, and then the whole parse returns null.
        val value = part.toIntOrNull() ?: return null
        parts.add(value)
      }
      // Group 2 is empty without a suffix, so only "-" sets the pre-release flag.
      val hasSuffix = result.groupValues[2].startsWith("-")
      return Version(parts, hasSuffix)
    }
  }
}
