package com.taldarix.nightfront.model

/**
 * A run of consecutive schedule slots at one target. [firstImagingEpochSec] is the start of the
 * first imaging slot in the run.
 */
data class LockRun(
  val target: Target,
  val slots: List<ScheduleSlot>,
  val firstImagingEpochSec: Long,
) {
  /** Start of the first slot in this run. */
  val startEpochSec: Long get() = slots.first().startEpochSec

  /**
   * The slots list must be non-empty, because first() and last() throw on an empty list.
   */
  val endEpochSec: Long get() = slots.last().endEpochSec
}
