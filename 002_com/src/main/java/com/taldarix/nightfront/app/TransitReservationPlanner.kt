package com.taldarix.nightfront.app

import com.taldarix.nightfront.astro.angularSeparation
import com.taldarix.nightfront.catalog.ObjectNameNormalizer
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.model.Reservation
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.TargetCategory
import com.taldarix.nightfront.transit.PlanetElements
import com.taldarix.nightfront.transit.TransitPredictor
import com.taldarix.nightfront.transit.TransitSchedule
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

/**
 * Pure (Android-free) decision logic behind turning a forecast into an executable reservation:
 * where the planet belongs on the mosaic, when its transit fits the night window, and which status
 * a scheduled planet takes.
 */
object TransitReservationPlanner {

  /** The status a scheduled planet defaults to. */
  val defaultStatus: TargetCategory = TargetCategory.ACTIVE

  /** The reservation kinds that carry a timing window: transits and visits. */
  val reservableKinds: Set<String> = setOf("transit", "visit")

  /**
   * Where the planet sits among the placed targets. A non-moving, non-mosaic target closer than
   * 1/60 wins, whatever its name; otherwise a non-moving target with the host's name closer than 1.
   * With neither there is no slot (the caller appends), and the flag tells whether a same-named
   * target exists elsewhere. It never throws.
   */
  fun chooseSlot(placed: List<SkyTarget>, elements: PlanetElements): SlotChoice {
    // Names are compared only in normalized form, so the host designation goes through the same
    // normalizer as each placed name.
    val host = ObjectNameNormalizer.normalize(PlanetDesignations.designationOf(elements))

    // A coincident placed target wins outright, whatever its name.
    val coincident = placed.withIndex().firstOrNull { (_, target) ->
      !target.moving && target.mosaicId == null &&
          (separation(elements, target) ?: Double.POSITIVE_INFINITY) < 1.0 / 60.0
    }
    // A mosaic member or moving target never counts as coincident. A target without coordinates
    // reads as infinitely far, so it cannot pass the 1/60 test.
    if (coincident != null) {
      // The assertion holds because the predicate above accepted this target only with a non-null
      // separation below 1/60.
      return SlotChoice(coincident.index, separation(elements, coincident.value)!!, false)
    }

    // Otherwise only a nearby, non-moving target with the host's exact name takes the slot.
    val sameHost = placed.withIndex().filter { ObjectNameNormalizer.normalize(it.value.name) == host }
    // A same-named target that is moving, lacks coordinates, or lies 1 or more away is skipped
    // here. It still counts toward the flag below.
    val accurate = sameHost.firstOrNull { (_, target) ->
      !target.moving && (separation(elements, target) ?: Double.POSITIVE_INFINITY) < 1.0
    }
    if (accurate != null) {
      // The predicate above only accepted a non-null separation, so the assertion cannot fail.
      return SlotChoice(accurate.index, separation(elements, accurate.value)!!, false)
    }

    // A name-only match far off in the sky, or no match at all: the caller appends.
    return SlotChoice(null, 0.0, sameHost.isNotEmpty())
  }

  /** A user deep-sky object placed at the planet host's position. */
  fun createUser(elements: PlanetElements): DeepSkyObject {
    // The un-normalized designation is used, the same one chooseSlot normalizes for its name
    // match.
    val label = PlanetDesignations.designationOf(elements)
    return DeepSkyObject(
      catalog = "USER", id = 0, name = label,
      raDeg = elements.raDeg, decDeg = elements.decDeg, type = "*",
      magnitude = elements.hostVMag, sizeArcmin = null, vMag = elements.hostVMag,
    )
  }

  /** The note shown when a target moves to a status. */
  fun describeMove(schedule: String, p: TargetCategory): String = "$schedule moved to ${statusLabel(p)}"

  /**
   * Every status other than PLANNED reads as "Active", and describeRestoration uses the same rule.
   */
  private fun statusLabel(p: TargetCategory): String = if (p == TargetCategory.PLANNED) "Planned" else "Active"

  /** The target ids of a session's reservable reservations; empty when there are none. */
  fun collectReservableKeys(reservations: List<ReservationConfig>?): Set<String> {
    // A null list gives an empty set. Null target ids are dropped and duplicates collapse to one
    // entry.
    val list = reservations.orEmpty()
    return list.asSequence()
      .filter { it.kind in reservableKinds }
      .mapNotNull { it.targetId }
      .toHashSet()
  }

  /** The transit target ids carried by a session's reservations. */
  fun collectTransitKeys(reservations: List<ReservationConfig>?): Set<String> {
    val list = reservations.orEmpty()
    return list.asSequence()
      .filter { it.kind == "transit" }
      .mapNotNull { it.targetId }
      .toHashSet()
  }

  /** Notice for a transit target that is disabled. */
  fun disabledTransitMessage(transitLabel: String): String {
    return "$transitLabel is disabled, so its transit would not be run. Enable it, then reserve again."
  }

  /** The note shown when a target is brought back to a status. */
  fun describeRestoration(name: String, status: TargetCategory): String {
    return "$name brought back to ${if (status == TargetCategory.PLANNED) "Planned" else "Active"}"
  }

  /**
   * The reason a candidate transit cannot be tracked in the night window, or null when it fits.
   * A skip without a reason of its own reads as the window not being honored.
   */
  fun explainWindowConflict(
    date: LocalDate,
    location: Location,
    criteria: OptimizationCriteria,
    importer: LongRange,
    object_: Target,
    schedule: TransitSchedule,
  ): String? {
    val (session, reservation) = buildWindowPair(date, location, criteria, importer, object_, schedule)
    val reason = TransitPredictor.skipReason(session, reservation)
    // A reason whose second element is null still blocks the candidate and gets the generic text.
    // A null pair means the window fits.
    return reason?.let { it.second ?: "its window is not honored" }
  }

  /**
   * The schedule with the predictor's checked limits applied. A candidate that has a skip reason
   * returns the schedule unchanged.
   */
  fun ensureWindow(
    date: LocalDate,
    location: Location,
    criteria: OptimizationCriteria,
    importer: LongRange,
    object_: Target,
    schedule: TransitSchedule,
  ): TransitSchedule {
    val (session, reservation) = buildWindowPair(date, location, criteria, importer, object_, schedule)
    // checkLimits only runs for candidates without a skip reason.
    if (TransitPredictor.skipReason(session, reservation) != null) return schedule
    return schedule.withPrimaryCurve(TransitPredictor.checkLimits(session, reservation, schedule.secondaryCurve))
  }

  /** Shared candidate `ImagingSession` + single reservation for the window predicates. */
  private fun buildWindowPair(
    date: LocalDate,
    location: Location,
    criteria: OptimizationCriteria,
    importer: LongRange,
    object_: Target,
    schedule: TransitSchedule,
  ): Pair<ImagingSession, Reservation> {
    // The candidate session holds only the importer range; its other lists are empty.
    val session = ImagingSession(
      date,
      location,
      emptyList(),
      criteria,
      emptyList(),
      listOf(importer),
    )
    // The reservation needs a target id, so a Target without one falls back to a fixed placeholder
    // id.
    val reservation = Reservation(
      id = "candidate",
      kind = "transit",
      targetId = object_.targetId ?: "candidate-host",
      host = object_,
      startEpochSec = schedule.spanMillis,
      endEpochSec = schedule.offsetMillis,
      planetName = schedule.record.elements.planetName,
      maxAirmass = schedule.secondaryCurve.maxAirmass,
      allowsMeridianFlip = schedule.secondaryCurve.isMeridianExcluded,
    )
    return session to reservation
  }

  /**
   * Build the [ReservationConfig] for a chosen schedule. The [settings], when given, adjust the
   * built config; the start offset is stored when positive or whenever settings are given.
   */
  fun buildReservation(
    schedule: TransitSchedule,
    targetId: String?,
    /** The preferred filter; it wins over [curveModeFilter]. */
    filter: String?,
    exposureSeconds: Int?,
    /** The filter used when [filter] is null. */
    curveModeFilter: String?,
    settings: ExposureSettings?,
    id: String = UUID.randomUUID().toString(),
    /** The max-airmass ceiling. Null omits it. */
    maxAirmass: Int? = null,
    /** The note stored on the reservation. */
    note: String?,
    /** The start offset in minutes, never stored below 0. */
    startOffsetMinutes: Int? = null,
  ): ReservationConfig {
    // A locked filter wins; null falls back to the curve-mode filter.
    val effectiveFilter = filter ?: curveModeFilter
    val config = schedule.toReservationConfig(
      targetId = targetId,
      suggestedFilter = effectiveFilter,
      perFrameExposureSeconds = exposureSeconds,
      id = id,
      maxAirmass = maxAirmass,
    ).copy(note = note)
    // The settings act on the config after the note is set, so whatever they change takes
    // precedence over the built values.
    val config2 = settings?.applyTo(config) ?: config
    // The offset is stored when it is positive, or when settings are given. For example, 10 is
    // stored as 10. Without settings, 0 or -5 is not stored. With settings, -5 is stored as 0.
    return if (startOffsetMinutes != null && (startOffsetMinutes > 0 || settings != null)) {
      config2.copy(baselineMinutes = startOffsetMinutes.coerceAtLeast(0))
    } else {
      config2
    }
  }

  private fun TransitSchedule.toReservationConfig(
    targetId: String?,
    suggestedFilter: String?,
    perFrameExposureSeconds: Int?,
    id: String,
    maxAirmass: Int?,
  ): ReservationConfig {
    val kind = "transit"
    val windowStartUTC = formatEpochSecond(spanMillis)
    val windowEndUTC = formatEpochSecond(offsetMillis)
    val devicePlanetName: String = record.elements.planetName
    val midIngressUTC = formatEpochSecond(endMillis)
    val midTransitUTC = formatEpochSecond(stepMillis)
    val midEgressUTC = formatEpochSecond(windowMillis)
    val ingressLDSeconds: String = record.source
    val egressLDSeconds: String = record.fetchedDate
    val ephemerisUncertaintySeconds = ceilToSeconds(noiseLevel)
    val orbitalEpoch = (createdMillis / 60).toInt()
    val primaryLimit = primaryCurve.maxAirmassOrNull
    // A false flag is stored as null, so only an explicit true override is ever written.
    val meridianFlipOverride = if (primaryCurve.isMeridianExcluded) true else null
    return ReservationConfig(
      id = id, kind = kind, targetId = targetId,
      windowStartUtc = windowStartUTC, windowEndUtc = windowEndUTC,
      planetName = devicePlanetName,
      predictedIngressUtc = midIngressUTC,
      predictedMidUtc = midTransitUTC,
      predictedEgressUtc = midEgressUTC,
      ephemerisSource = ingressLDSeconds,
      ephemerisDate = egressLDSeconds,
      ephemerisUncertaintySec = ephemerisUncertaintySeconds,
      baselineMinutes = orbitalEpoch,
      filter = suggestedFilter,
      exposureSeconds = perFrameExposureSeconds,
      allowsMeridianFlip = meridianFlipOverride,
      maxAirmass = maxAirmass?.toDouble() ?: primaryLimit,
    )
  }

  /** Rounds a positive, finite value up to a whole number; 0 when absent, non-finite or not positive. */
  fun ceilToSeconds(value: Double?): Long {
    if (value == null) return 0L
    if (!value.isFinite()) return 0L
    if (value <= 0.0) return 0L
    // For example, 12.1 becomes 13 and 12.0 stays 12, while NaN, infinity, 0 and -3 all give 0.
    return Math.ceil(value).toLong()
  }

  /** An epoch second as an ISO-8601 instant string. */
  fun formatEpochSecond(epochSecond: Long): String =
    Instant.ofEpochSecond(epochSecond).toString()

  private fun separation(elements: PlanetElements, target: SkyTarget): Double? {
    val ra = target.raDeg ?: return null
    val dec = target.decDeg ?: return null
    return angularSeparation(ra, dec, elements.raDeg, elements.decDeg)
  }
}
