/*
 * A schedule paired with its utilization, quality and crowding distance.
 */
package com.taldarix.nightfront.model

data class ParetoEntry(
  val utilization: Double,
  val quality: Double,
  val schedule: Schedule,
  val crowdingDistance: Double,
)
