/*
 * Named moon-avoidance settings: separation, width in days, relax scale, altitude bounds.
 */
package com.taldarix.nightfront.model

data class MoonAvoidanceProfile(
  val name: String,
  val separationDeg: Double,
  val widthDays: Double,
  val relaxScale: Int,
  val minAltDeg: Double,
  val maxAltDeg: Double,
)
