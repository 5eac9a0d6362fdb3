/*
 * Immutable snapshot of sky readings, where only the darkness flag is non-null.
 */
package com.taldarix.nightfront.model

data class PreferenceConditions(
  val seeing: Int?,
  val transparency: Int?,
  val isAstronomicallyDark: Boolean,
  val moonAltDeg: Double?,
  val moonIllumination: Double?
)
