package com.taldarix.nightfront.scheduling

import com.taldarix.nightfront.astro.AngleUtil
import com.taldarix.nightfront.astro.SkyDistance
import com.taldarix.nightfront.model.Target

/**
 * Transition time between consecutive targets: the full [seconds] when there is no
 * previous target, zero when the target stays the same, and otherwise halved once for a
 * rotation-angle difference below 10 degrees and once more for a sky distance below
 * 10 degrees.
 */
public object TransitCost {
   public fun transitSeconds(seconds: Long, from: Target?, to: Target): Long {
      if (from == null) return seconds
      // Equal targets, by Target's equals, cost nothing.
      if (from == to) return 0L
      val rotationDistance = AngleUtil.angularDifference(from.rotationAngleDeg, to.rotationAngleDeg)
      val rotationPenalty = if (rotationDistance < 10.0) 2 else 1
      val skyDistance = SkyDistance.distance(
         from.dso.rightAscension, from.dso.declination,
         to.dso.rightAscension, to.dso.declination
      )
      val slewPenalty = if (skyDistance < 10.0) 2 else 1
      // The divisor is 1, 2 or 4. For example, 300 s with both differences small gives 75 s.
      // Integer division truncates, so 301 / 4 is 75.
      val divisor = rotationPenalty * slewPenalty
      return seconds / divisor
   }
}
