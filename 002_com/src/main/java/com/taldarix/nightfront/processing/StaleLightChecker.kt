package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Which already-calibrated lights a rerun would calibrate again.
 *
 * A rerun calibrates again exactly the lights whose recorded `FrameForm`
 * no longer matches what the pipeline now wants; every other recorded
 * light is kept.
 */
object StaleLightChecker {

  /** The mismatches: who will be calibrated again, and what changed. */
  data class Verdict(
    /** Lights that keep their calibration. */
    val kept: Set<Path>,
    /** Recorded form ≠ wanted form — the rerun redoes them. */
    val stale: List<Stale>,
  ) {
    /** Human sentence grouped by what the rerun redoes, or null when nothing is stale. */
    fun summarize(): String? {
      if (stale.isEmpty()) return null
      // One group per (recorded, wanted) pair. For example, three lights moving between the same
      // two forms produce a single "3 previously-calibrated light(s)" clause.
      val groups = stale.groupBy { it.recorded to it.wanted }
      // Groups are ordered by the recorded form's id only. Groups with equal recorded forms keep
      // groupBy's first-appearance order, because sortedWith is stable.
      return groups.entries.sortedWith(VerdictGroupComparator).joinToString("; ") { (change, members) ->
        val (was, now) = change
        "${members.size} previously-calibrated light(s) will be calibrated again — " +
          "they were calibrated ${was.label} and the pipeline now wants them ${now.label} " +
          "(the debayer decision changed; the drizzle path keeps color frames undebayered)"
      }
    }
  }

  data class Stale(val light: Path, val recorded: FrameForm, val wanted: FrameForm)

  /**
   * Split lights into kept and stale by their calibrated property record.
   *
   * @param recorded light → the FrameForm its last calibration recorded
   * @param wanted light → the FrameForm the current pipeline wants; a light
   *   without an entry here is kept
   */
  fun classify(recorded: Map<Path, FrameForm>, wanted: Map<Path, FrameForm>): Verdict {
    if (recorded.isEmpty()) return Verdict(emptySet(), emptyList())
    val kept = mutableSetOf<Path>()
    val stale = mutableListOf<Stale>()
    for ((light, form) in recorded) {
      val want = wanted[light]
      // A light with no entry in `wanted` is kept. Lights that appear only in `wanted` land in
      // neither set, because the loop walks `recorded`.
      if (want != null && want != form) {
        stale += Stale(light, form, want)
      } else {
        kept.add(light)
      }
    }
    /**
     * Sorting by path string makes the stale list independent of map iteration order.
     */
    return Verdict(kept, stale.sortedWith(StaleLightPathComparator))
  }
}

private object StaleLightPathComparator : Comparator<StaleLightChecker.Stale> {
  override fun compare(a: StaleLightChecker.Stale, b: StaleLightChecker.Stale): Int =
    compareValues(a.light.toString(), b.light.toString())
}

private object VerdictGroupComparator :
  Comparator<Map.Entry<Pair<FrameForm, FrameForm>, List<StaleLightChecker.Stale>>> {
  override fun compare(
    a: Map.Entry<Pair<FrameForm, FrameForm>, List<StaleLightChecker.Stale>>,
    b: Map.Entry<Pair<FrameForm, FrameForm>, List<StaleLightChecker.Stale>>,
  ): Int = compareValues(a.key.first.id, b.key.first.id)
}
