/*
 * Bundles one night's inputs for scheduling: site, targets, criteria, forecast, twilight ranges
 * and priorities. It flattens targets into indexed filter-plan candidates.
 */
package com.taldarix.nightfront.model

import com.taldarix.nightfront.forecast.ForecastSlot
import java.time.LocalDate
import kotlin.ranges.LongRange

data class ImagingSession(
  val nightDate: LocalDate,
  val location: Location,
  val targets: List<Target>,
  val criteria: OptimizationCriteria,
  val forecastSlots: List<ForecastSlot>,
  val twilightRanges: List<LongRange>,
  val targetPriorityOrder: List<String>,
  val dispatchScoring: DispatchScoringConfig?,
) {
  /** First twilight range, or 0..0 when there is none. */
  val twilightWindow: LongRange
    get() = twilightRanges.firstOrNull() ?: (0L..0L)

  /** One candidate per target filter plan, indexed in list order. */
  val scheduledTargets: List<Candidate> by lazy {
    val candidates = mutableListOf<Candidate>()
    targets.forEach { target ->
      target.filters.forEach { filterPlan ->
        candidates.add(Candidate(target, filterPlan, 0))
      }
    }
    // Indices are set after flattening, so each index equals list position. Two targets with two
    // and one filter plans give 0, 1, 2.
    candidates.mapIndexed { index, candidate -> candidate.copy(index = index) }
  }
}
