package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.astro.HorizonCalculator
import com.taldarix.nightfront.astro.MoonPosition
import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.processing.SubHeaderLine
import com.taldarix.nightfront.processing.SubframeCatalog
import com.taldarix.nightfront.processing.Version2
import kotlin.math.abs

/**
 * The night report's domain logic: reading subframes, grouping
 * them for reference medians, and deciding which ones are left
 * out of the score.
 */
object ScoreCalculator {

  /** The lowest and highest score we report. Endpoints count as
   *  valid. */
  val validRange = 5..95

  /**
   * Converts a raw [value] to a clamped integer in [validRange],
   * using [fallback] when the input is null or not finite.
   */
  fun roundToRange(value: Double?, fallback: Int): Int {
    // The fallback is returned as given, without being clamped into validRange.
    if (value == null || !value.isFinite()) return fallback
    return Math.round(value).toInt().coerceIn(validRange)
  }

  /**
   * Reads the night's subframe summaries into placed subframes,
   * deduplicated by DATE-OBS (the same frame can appear in several
   * summaries). Subframes with no filter, pointing, site or target
   * are counted and dropped.
   */
  internal fun readSubframes(
    summaries: List<SubframeCatalog.FlatCollectionSummary>,
    targetKeys: SubframeCatalog.TargetKeys = SubframeCatalog.TargetKeys.Empty,
    altitudeAt: (Double, Double, Location, Long) -> Double = HorizonCalculator::altitudeOf,
    moonAltitudeAt: (Location, Long) -> Double = MoonPosition::altitudeAt,
    current: CurrentInstall? = null,
  ): ReadResult {
    val seen = HashSet<Long>()
    val subs = ArrayList<PlacedSubframe>()
    var total = 0
    var noFilter = 0
    var noPointing = 0
    var noSite = 0
    var noTarget = 0
    var ignoredLines = 0
    var measuredWithoutHeader = 0

    for (summary in summaries) {
      ignoredLines += summary.ignored
      // Counts measurements with no header in the same summary, even if another summary has one.
      measuredWithoutHeader += summary.measurements.keys.count { !summary.headers.containsKey(it) }
      for ((dateObs, header) in summary.headers.entries.sortedBy { it.key }) {
        // The first summary to list a DATE-OBS wins; later copies are skipped before counting, so
        // they add to neither total nor any drop reason.
        if (!seen.add(dateObs)) continue
        total++
        val filterName = header.filter?.trim()?.ifEmpty { null }
        val raDeg = header.raDeg
        val decDeg = header.decDeg
        val lat = header.siteLatDeg
        val lon = header.siteLongDeg
        val measurement = summary.measurements[dateObs]
        val targetTicks =
          targetKeys.keyOf(
            header.objectName ?: measurement?.objectName,
            header.targetId ?: measurement?.targetId,
          ) ?: header.targetId ?: measurement?.targetId

        // Branch order decides the single reason a frame is counted under when several fields are
        // missing; a filter that is blank after trimming counts as no filter.
        when {
          filterName == null -> {
              noFilter++
              continue
            }
          raDeg == null || decDeg == null -> {
              noPointing++
              continue
            }
          lat == null || lon == null -> {
              noSite++
              continue
            }
          targetTicks == null -> {
            noTarget++
            continue
          }
        }
        val site = Location(lat, lon)
        // floorDiv rounds toward negative infinity, so −1,500 ms becomes −2 s, not −1.
        val midSec = Math.floorDiv(effectiveTimeOf(header), 1000L)
        val alt = altitudeAt(raDeg, decDeg, site, midSec)
        val moonAlt = moonAltitudeAt(site, midSec)
        subs += PlacedSubframe(
          dateObsTicks = dateObs,
          midEpochSec = midSec,
          filter = filterName,
          targetKey = targetTicks,
          exposureSec = header.exposureSec,
          binX = header.binX,
          gain = header.gain,
          siteLatDeg = lat,
          siteLongDeg = lon,
          altitudeDeg = alt,
          moonAltitudeDeg = moonAlt,
          noise = measurement
            ?.noise
            ?.takeIf { it.isFinite() && it > 0.0 },
          fwhm = measurement
            ?.fwhm
            ?.takeIf { it.isFinite() && it > 0.0 },
          rejected = header.rejected,
          raDeg = raDeg,
          decDeg = decDeg,
          mpsas = header.mpsas?.takeIf { it.isFinite() },
          starCount = measurement?.starCount,
          snr = measurement?.snr?.takeIf { it.isFinite() },
          eccentricity = measurement?.eccentricity?.takeIf { it.isFinite() && it >= 0.0 },
          measurerGroup = cacheKeyOf(
            measurement?.measuredBy,
            measurement?.measurer,
            measurement?.piVersion,
            current,
          ),
        )
      }
    }
    return ReadResult(
      subs = subs,
      counts = Counts(
        total = total,
        noFilter = noFilter,
        noPointing = noPointing,
        noSite = noSite,
        noTarget = noTarget,
        ignoredLines = ignoredLines,
        measuredWithoutHeader = measuredWithoutHeader,
      ),
    )
  }

  /** DATE-AVG when one was logged, else start + half the
   *  exposure (in milliseconds). */
  internal fun effectiveTimeOf(h: SubHeaderLine): Long =
    h.dateAvgMillis ?: (h.dateObsMillis + ((h.exposureSec ?: 0.0) * 500.0).toLong())

  /** The install currently running, used when a measurement names
   *  its program but carries no version (see [cacheKeyOf]). */
  internal data class CurrentInstall(val executableKey: String, val version: String)

  /** What identifies a measurement's *source*: the measurer and
   *  the version of the program that produced it. */
  internal fun cacheKeyOf(
    measuredBy: String?,
    measurer: String?,
    measuredByVersion: String?,
    current: CurrentInstall?,
  ): String {
    val program = measuredBy?.let(::shortenPixInsightName)
    // An explicit version wins; the running install's version is used only when the shortened
    // program names match.
    val version = measuredByVersion?.trim()?.ifEmpty { null }
      ?: current
        ?.takeIf { program != null && program == shortenPixInsightName(it.executableKey) }
        ?.version
    val release = version?.let {
      // An unparsable version is kept verbatim, and with no version at all the program name stands
      // in, or "" if that is missing too.
      val p = Version2.parse(it) ?: return@let it
      "${p.major}.${p.minor}.${p.release}"
    } ?: program ?: ""
    // With no measurer and no version or program, the key is "subframeselector|".
    return (measurer ?: "subframeselector") + "|" + release
  }

  private fun shortenPixInsightName(name: String): String =
    if (name.startsWith("pixinsight:")) {
      // Keeps the first three colon-separated parts, so "pixinsight:a:b:c" becomes
      // "pixinsight:a:b".
      name.split(':').take(3).joinToString(":")
    } else {
      name
    }

  /**
   * How many targets have SNR measurements from more than one
   * measurer (see [cacheKeyOf]).
   */
  internal fun countMixedGroups(subs: List<PlacedSubframe>): Int =
    subs
      .filter { it.snr != null }
      .groupBy { it.targetKey }
      .count { (_, g) -> g.map { it.measurerGroup }.toSet().size > 1 }

  /** Subframes that may join a reference pool: measurable, taken
   *  with the moon down, and accepted by [duration]. */
  private fun passesFilter(
    duration: (PlacedSubframe) -> Boolean,
    s: PlacedSubframe,
  ): Boolean =
    s.hasNoise && s.isMoonDown && duration(s)

  /** The square of [value] relative to [reference]. */
  fun squaredRatio(value: Double, reference: Double): Double {
    // A zero reference gives Infinity, or NaN when value is also zero.
    val ratio = value / reference
    return ratio * ratio
  }

  /** Subframes left out of the score, and why. */
  internal data class Exclusions(
    /** Subframe id → why it was excluded. */
    val byMillis: Map<Long, NightHazard>,
    /** Measurable subframes with no safety record covering them. */
    val unsafeUnchecked: Int,
  ) {
    /**
     * Looks up by DATE-OBS, not by mid-exposure time.
     */
    fun statusFor(s: PlacedSubframe) = byMillis[s.dateObsTicks]
  }

  /**
   * Exposure, binning and gain must match exactly, and a null forms its own group.
   */
  internal data class ReferenceKey(
    val group: String,
    val targetKey: String,
    val filter: String,
    val exposureSec: Double?,
    val binX: Int?,
    val gain: Int?,
  )

  data class ReadResult(
    val subs: List<PlacedSubframe>,
    val counts: Counts,
  )

  /** What was read, and what was dropped from reading, and
   *  why. */
  data class Counts(
    val total: Int = 0,
    val noFilter: Int = 0,
    val noPointing: Int = 0,
    val noSite: Int = 0,
    val noTarget: Int = 0,
    val ignoredLines: Int = 0,
    val measuredWithoutHeader: Int = 0,
    val undated: Int = 0,
  )

  internal fun referenceKeyOf(group: String, sub: PlacedSubframe) =
    ReferenceKey(group, sub.targetKey, sub.filter, sub.exposureSec, sub.binX, sub.gain)

  /** The median noise per reference key. Only groups of 3 or more
   *  subframes that pass [passesFilter] get a reference. */
  internal fun referenceMolecules(
    subs: List<PlacedSubframe>,
    group: (PlacedSubframe) -> String,
    include: (PlacedSubframe) -> Boolean,
  ): Map<ReferenceKey, Double> =
    subs
      .filter { passesFilter(include, it) }
      .groupBy { referenceKeyOf(group(it), it) }
      .filterValues { g -> g.size >= 3 }
      .mapValues { (_, g) -> median(g.map { it.noise!! })!! }

  /** The most frequently occurring binning, the smallest value on
   *  ties. */
  internal fun mostFrequentValue(subs: List<PlacedSubframe>): Int? =
    subs.groupingBy { it.binX }
      .eachCount()
      .maxWithOrNull(
        compareBy<Map.Entry<Int?, Int>> { it.value }.thenBy { -(it.key ?: 0) },
      )
      ?.key

  /** The sun's altitude when this subframe was taken. */
  internal fun altitudeOf(s: PlacedSubframe): Double =
    TwilightCalculator.sunAltitude(Location(s.siteLatDeg, s.siteLongDeg), s.midEpochSec)

  /**
   * Marks measurable subframes taken in twilight (sun above −18°),
   * under an unsafe safety state, or flagged as outliers by
   * [findOutlierIds] among the rest.
   */
  internal fun exclusionsOf(
    subs: List<PlacedSubframe>,
    sunAltitude: (PlacedSubframe) -> Double,
    safety: SafetyWindows?,
  ): Exclusions {
    val measurable = subs.filter { it.hasNoise }
    val byMillis = HashMap<Long, NightHazard>()
    var unsafeUnchecked = 0
    for (s in measurable) {
      val millis = s.midEpochSec * 1000
      // Twilight takes precedence over unsafe, so each frame carries one reason.
      if (sunAltitude(s) > -18.0) {
        byMillis[s.dateObsTicks] = NightHazard.TWILIGHT
      } else if (safety != null && safety.containsChecked(millis) && safety.containsUnsafe(millis)) {
        byMillis[s.dateObsTicks] = NightHazard.UNSAFE
      }
      // Counts every measurable frame the log does not cover, twilight ones included, and all of
      // them when there is no log.
      if (safety != null && safety.containsChecked(millis)) continue
      unsafeUnchecked++
    }
    // Outliers are sought only among frames not already marked, so twilight or unsafe frames never
    // skew a neighbour median, and CLOUD never overwrites another reason.
    for (id in findOutlierIds(measurable.filter { !byMillis.containsKey(it.dateObsTicks) })) {
      byMillis[id] = NightHazard.CLOUD
    }
    return Exclusions(byMillis, unsafeUnchecked)
  }

  /** Subframes whose noise strays more than 30% from the median
   *  of their chronological neighbours (up to two on each side,
   *  within 90 minutes) in the same reference group. A neighbour
   *  window needs at least 3 subframes. */
  internal fun findOutlierIds(subs: List<PlacedSubframe>): Set<Long> {
    val id = HashSet<Long>()
    // The empty group string means frames from different measurers share one outlier group.
    for (group in subs.groupBy { referenceKeyOf("", it) }.values) {
      val sortedGroup = group.sortedBy { it.midEpochSec }
      for ((index, e) in sortedGroup.withIndex()) {
        val i = e.midEpochSec * 1000L
        // Indices index−2 to index+2, so at most five frames including this one.
        val window = (maxOf(0, index - 2) until minOf(sortedGroup.size, index + 2 + 1))
            .map { sortedGroup[it] }
            .filter { abs(it.midEpochSec * 1000L - i) <= 5400000L }
        // The window includes the frame itself, so this needs at least two neighbours within 90
        // minutes.
        if (window.size < 3) continue
        val median = median(window.map { it.noise!! }) ?: continue
        // With a median of 10, a noise of 13.5 (ratio off by 0.35) is flagged, while 13 (exactly
        // 0.3) is not.
        if (abs(e.noise!! / median - 1.0) > 0.3) id.add(e.dateObsTicks)
      }
    }
    return id
  }

  internal fun median(values: List<Double>): Double? {
    if (values.isEmpty()) return null
    val sorted = values.sorted()
    val halfLength = sorted.size / 2
    // An even count averages the middle two, so [1, 2, 4, 9] gives 3.0.
    return if (sorted.size % 2 == 1) sorted[halfLength]
    else (sorted[halfLength - 1] + sorted[halfLength]) / 2.0
  }
}
