package com.taldarix.nightfront.ninalog

import java.time.Instant
import java.time.LocalDate

/**
 * The accumulated cadence history. [nights] is sorted ascending by
 * [StoredNight.night]. [samples], [nights], [logFiles], [changePoints],
 * [ninaSettings] and [planCopies] are deduplicated by their own keys, so a
 * record read twice is kept once; [settings] is the last [StoredSettings]
 * seen.
 *
 * [malformedLines] and [unknownLines] count lines that could not be parsed
 * and lines whose type is not known.
 *
 * [discardBefore] is the cutoff of the latest discard record: samples,
 * nights, change points and NINA settings older than it are left out (see
 * [isNotBeforeCutoff]). [discardSetAt] is that discard's own time, and
 * [discardedSamples]/[discardedNights] count how many samples and nights
 * the cutoff hid. `0`/`null` when no discard is in effect.
 */
public class NightLog(
  public val samples: List<StoredSample>,
  public val nights: List<StoredNight>,
  public val logFiles: Map<String, StoredLogFile>,
  public val settings: StoredSettings?,
  public val changePoints: List<StoredChangePoint>,
  public val ninaSettings: List<StoredNinaSetting>,
  public val planCopies: List<StoredPlanCopy>,
  public val malformedLines: Int = 0,
  public val unknownLines: Int = 0,
  public val discardBefore: Instant? = null,
  public val discardSetAt: Instant? = null,
  public val discardedSamples: Int = 0,
  public val discardedNights: Int = 0,
) {

  /** Keys of all [samples]. */
  public val sampleKeys: Set<String> by lazy {
    // Built on first access and then reused.
    samples.mapTo(HashSet()) { it.key }
  }

  /** Keys of all [ninaSettings]. */
  public val ninaSettingKeys: Set<String> by lazy {
    ninaSettings.mapTo(HashSet()) { it.key }
  }

  /** Keys of all [planCopies]. */
  public val planCopyKeys: Set<String> by lazy {
    planCopies.mapTo(HashSet()) { it.key }
  }

  /**
   * [nights] indexed by their [StoredNight.date], built once and cached.
   */
  public val nightsByDate: Map<LocalDate, StoredNight> by lazy {
    buildMap {
      for (night in nights) {
        // If two nights share a date, the later one in [nights] overwrites the earlier.
        put(night.date, night)
      }
    }
  }

  /**
   * Samples of [kind], in [samples] order.
   */
  public fun findSamples(kind: MeasurementKind): List<StoredSample> =
    samples.filter { it.kindId == kind.id }

  public companion object {

    /** An empty log (nothing indexed yet). */
    private val EMPTY: NightLog = NightLog(
      samples = emptyList(),
      nights = emptyList(),
      logFiles = emptyMap(),
      settings = null,
      changePoints = emptyList(),
      ninaSettings = emptyList(),
      planCopies = emptyList(),
    )

    /** The empty log. */
    public fun empty(): NightLog = EMPTY

    /**
     * Builds a [NightLog] from [records], read in order. [filter] keeps
     * only samples and nights whose own filter matches it (records that
     * carry none always match). The latest discard cutoff then drops
     * older samples, nights, change points and NINA settings.
     */
    public fun buildFiltered(
      records: List<OverheadRecord>,
      filter: String?,
      malformedLines: Int,
      unknownLines: Int,
    ): NightLog {
      val samples = LinkedHashMap<String, StoredSample>()
      val nights = LinkedHashMap<java.time.LocalDate, StoredNight>()
      val logFiles = LinkedHashMap<String, StoredLogFile>()
      var settings: StoredSettings? = null
      val changePoints = mutableListOf<StoredChangePoint>()
      val changePointKeys = HashSet<String>()
      val ninaSettings = LinkedHashMap<String, StoredNinaSetting>()
      val planCopies = LinkedHashMap<String, StoredPlanCopy>()
      var discardBefore: Instant? = null
      var discardSetAt: Instant? = null

      for (record in records) {
        when (record) {
          is StoredSample -> {
            if (matchesFilter(filter, record.filterName)) {
              // The first sample read with a key wins, and later duplicates are ignored.
              samples.putIfAbsent(record.key, record)
            }
          }
          is StoredNight -> {
            if (matchesFilter(filter, record.imagingSystemId)) {
              // The first night read for a date is kept unless a later one supersedes it. On a
              // tie, the earlier record stays.
              val existing = nights[record.night]
              if (existing == null || supersedes(record, existing)) {
                nights[record.night] = record
              }
            }
          }
          is StoredLogFile -> logFiles[record.name] = record
          is StoredSettings -> settings = record
          is StoredChangePoint -> {
            // add returns false for a key already seen, so the list keeps the first record in read
            // order.
            if (changePointKeys.add(record.key)) {
              changePoints.add(record)
            }
          }
          is StoredNinaSetting -> ninaSettings.putIfAbsent(record.key, record)
          is StoredPlanCopy -> planCopies.putIfAbsent(record.key, record)
          is StoredDiscard -> {
            // Only a later cutoff replaces the current one.
            val before = record.setAt ?: continue
            // An equal cutoff does not count as later, so the first discard carrying that cutoff
            // keeps its setAt time. A discard with no setAt is skipped entirely.
            if (discardBefore != null && !before.isAfter(discardBefore)) {
              continue
            }
            discardBefore = before
            // If timeText does not parse, the cutoff still applies but discardSetAt becomes null.
            discardSetAt = runCatching { Instant.parse(record.timeText) }.getOrNull()
          }
        }
      }

      // Samples, nights, change points and NINA settings filter by their
      // own instant; log files, settings and plan copies are not
      // time-filtered at all.
      return NightLog(
        samples = samples.values.filter { isNotBeforeCutoff(discardBefore, it.timestampUtc) },
        nights = nights.values
          .filter { isNotBeforeCutoff(discardBefore, it.anchorInstant) }
          .sortedWith(compareBy { it.night }),
        logFiles = logFiles,
        settings = settings,
        changePoints = changePoints.filter {
          // A timeText that does not parse gives a null instant, so that record is never dropped
          // by the cutoff.
          isNotBeforeCutoff(discardBefore, runCatching { Instant.parse(it.timeText) }.getOrNull())
        },
        ninaSettings = ninaSettings.values.filter {
          isNotBeforeCutoff(discardBefore, runCatching { Instant.parse(it.timeText) }.getOrNull())
        },
        planCopies = planCopies.values.toList(),
        malformedLines = malformedLines,
        unknownLines = unknownLines,
        discardBefore = discardBefore,
        discardSetAt = if (discardBefore == null) null else discardSetAt,
        discardedSamples = samples.size - samples.values.count { isNotBeforeCutoff(discardBefore, it.timestampUtc) },
        discardedNights = nights.size - nights.values.count { isNotBeforeCutoff(discardBefore, it.anchorInstant) },
      )
    }

    /**
     * Whether [candidate] replaces [existing] for the same night: more
     * light frames wins, or an imaged record beats one that is not.
     */
    public fun supersedes(candidate: StoredNight, existing: StoredNight): Boolean =
      candidate.lightFrames > existing.lightFrames ||
        candidate.isImaged && !existing.isImaged

    /**
     * Null on either side means "match any".
     */
    private fun matchesFilter(filter: String?, value: String?): Boolean =
      filter == null || value == null || value == filter

    /**
     * A record survives if there is no cutoff, it carries no instant, or
     * its instant is not before the cutoff.
     */
    private fun isNotBeforeCutoff(cutoff: Instant?, instant: Instant?): Boolean =
      cutoff == null || instant == null || !instant.isBefore(cutoff)
  }
}
