package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.CycleUnit
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.model.ExposureCycle
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.Reservation
import com.taldarix.nightfront.model.Target
import com.taldarix.nightfront.model.VisitKinds
import com.taldarix.nightfront.transit.TransitPredictor
import java.time.Instant

/**
 * Turns the reservation blocks into the night's [Reservation]s, sorted by the
 * reservation comparator. A block missing its id, target id or window, or
 * whose window is not two parseable instants, is skipped with a note (kept in
 * the config unchanged), and only that block. A kind outside
 * [VisitKinds.kinds] is still parsed, with a note. [skipFor] is asked only
 * when [targetFor] knows no target for the block's target id; [flag] is
 * evaluated per target id and stored as the reservation's obstruction flag.
 * [transitGroup] is carried only by transit blocks.
 */
fun parseReservations(
    configs: List<ReservationConfig>?,
    targetFor: (String) -> Target?,
    skipFor: (String) -> SkippedItem? = { null },
    flag: (String) -> Boolean,
    transitGroup: String?,
    planSite: PlanSiteReservation,
    note: (String) -> Unit,
): List<Reservation> {
    // Both a null list and an empty list yield an empty result without any note.
    if (configs.isNullOrEmpty()) return emptyList()
    val out = mutableListOf<Reservation>()
    for (rc in configs) {
        val who = rc.id?.let { "Reservation $it" } ?: "A reservation with no id"

        val missing = listOfNotNull(
            "id".takeIf { rc.id == null },
            "targetId".takeIf { rc.targetId == null },
            "windowStartUtc".takeIf { rc.windowStartUtc == null },
            "windowEndUtc".takeIf { rc.windowEndUtc == null },
        )
        if (missing.isNotEmpty()) {
            note("$who (kind \"${rc.kind}\"): it has no ${missing.joinToString(", ")}, so it is ignored and kept in the config as written. Nothing else in the config is affected.")
            continue
        }
        // The missing-field check above guarantees these four fields are non-null here.
        val id = rc.id!!
        val targetId = rc.targetId!!

        // A window that isn't two parseable instants drops this entry only.
        val startEpoch = epochSecondsOf(rc.windowStartUtc!!)
        val endEpoch = epochSecondsOf(rc.windowEndUtc!!)
        if (startEpoch == null || endEpoch == null) {
            note("$who: its window (\"${rc.windowStartUtc}\" to \"${rc.windowEndUtc}\") is not two ISO-8601 UTC instants such as 2026-10-21T01:12:00Z, so it is ignored. Nothing else in the config is affected.")
            continue
        }
        if (rc.kind !in VisitKinds.KINDS) {
            // Parsed rather than dropped; the note says the kind is kept and ignored.
            note("$who: its kind \"${rc.kind}\" is not one this NightFront plans, so it is kept in the config and ignored — nothing is reserved for it.")
        }

        val target = targetFor(targetId)
        // Only a block whose target is unknown asks for a skip record.
        val skip = if (target == null) skipFor(targetId) else null
        // An unparseable predicted ingress or egress drops only that field, with a note.
        val transitIngress = rc.predictedIngressUtc?.let {
            // The "also" block only adds a note and passes v through. An absent field yields null
            // with no note, and an unparseable one yields null with a note.
            epochSecondsOf(it).also { v ->
                if (v == null) note("$who: its predicted ingress (\"$it\") is not an ISO-8601 UTC instant, so a replan once its window has started drops it as before. Nothing else is affected.")
            }
        }
        val transitEgress = rc.predictedEgressUtc?.let {
            epochSecondsOf(it).also { v ->
                if (v == null) note("$who: its predicted egress (\"$it\") is not an ISO-8601 UTC instant, so the plugin keeps its autofocus triggers paused for the whole window. Nothing else is affected.")
            }
        }
        // A visit's camera settings are per exposure and read as one cycle;
        // other kinds keep their flat filter and exposure time.
        val visitExposures = if (rc.kind == "visit") {
            // A null cycle still yields a reservation below, with cycle and ditherEvery both null.
            buildExposures(rc.exposures) { reason ->
                note("$who (a visit): $reason")
            }
        } else null
        // For a visit, a flat exposureSeconds or filter in the config is discarded even when set.
        val exposureSeconds = if (rc.kind != "visit") rc.exposureSeconds else null
        val filter = if (rc.kind != "visit") rc.filter else null
        val maxAirmass = rc.maxAirmass
        // An absent allowsMeridianFlip reads as not licensed.
        val meridianFlipLicensed = rc.allowsMeridianFlip == true
        val targetDisplayName = skip?.name

        val maintenanceDropDelaySec = TransitPredictor.toWindowSeconds(rc.baselineMinutes)

        val darkWindow = buildDarkSet(rc.darkSet)
        // Non-null only when the visit cycle was built; it then has one entry per configured
        // exposure, in the same order as the cycle's units.
        val ditherEvery = if (visitExposures != null) rc.exposures?.map { it.ditherFrequency } else null
        val siteMismatch = planSite.siteMismatchReason(rc.siteId)

        out.add(
            Reservation(
                id = id, kind = rc.kind, targetId = targetId, host = target,
                startEpochSec = startEpoch,
                endEpochSec = endEpoch,
                filterName = filter, exposureSeconds = exposureSeconds,
                planetName = rc.planetName,
                maxAirmass = maxAirmass, allowsMeridianFlip = meridianFlipLicensed,
                // Resolution fields from the skip record, when the target is unknown.
                hostName = targetDisplayName,
                hostRefusal = skip?.reason,
                defocusSteps = rc.defocusSteps,
                defaultFilterName = if (rc.kind == "transit") transitGroup else null,
                predictedIngressEpochSec = transitIngress, predictedEgressEpochSec = transitEgress, ephemerisUncertaintySec = rc.ephemerisUncertaintySec?.takeIf { it >= 0 }, baselineSec = maintenanceDropDelaySec,
                darkSet = darkWindow, peakCeilingFraction = rc.peakCeilingFraction,
                exposureFinder = rc.exposureFinder,
                maxExposureSec = rc.maxExposureSec,
                binning = rc.binning,
                otherSite = siteMismatch,
                hostDisabled = flag(targetId), visitCycle = visitExposures, visitDitherFrequencies = ditherEvery,
            )
        )
    }
    // The result is in comparator order, not config order. sortedWith is stable, so entries the
    // comparator ties keep their config order.
    return out.sortedWith(Reservation.getDefaultOrder())
}

/**
 * Builds a [Target] for a DSO with no filters of its own.
 */
fun createTarget(configDso: DeepSkyObject, targetId: String, rotationDeg: Double, name: String?): Target {
    // The target always starts with no filters of its own.
    return Target(dso = configDso, filters = emptyList(), targetId = targetId, rotationAngleDeg = rotationDeg, displayName = name ?: configDso.simbadMainId ?: configDso.name)
}

/**
 * Assembles a visit's exposure cycle from its per-exposure config entries, or
 * null when there are no entries or any entry lacks a filter, an exposure of
 * at least 1 s or a count of at least 1; one bad exposure skips the whole
 * visit. Null comes with a note; a missing count reads as 1, a missing gain
 * or offset as 0.
 */
fun buildExposures(configs: List<VisitExposureConfig>?, note: (String) -> Unit): ExposureCycle? {
    if (configs.isNullOrEmpty()) {
        note("it states no exposures, so nothing is reserved for it; it is kept in the config.")
        return null
    }
    val cycle = configs.mapIndexed { i, e ->
        val filterName = e.filter?.trim()?.takeIf { it.isNotEmpty() }
        val sec = e.exposureSeconds?.takeIf { it >= 1 }
        // An absent count reads as 1, but an explicit 0 or negative count rejects the entry; the
        // else branch below therefore always has a non-null count to show.
        val count = (e.count ?: 1).takeIf { it >= 1 }
        if (filterName == null || sec == null || count == null) {
            // Only the first gap is named, in this order: filter, then exposure, then count.
            val gap = when {
                filterName == null -> "no filter"
                sec == null -> "no exposure of at least 1 s"
                else -> "a count per cycle below 1 (${e.count})"
            }
            // The exposure number in the note is 1-based, so the third entry reads "exposure 3".
            note("its exposure ${i + 1} has $gap, so none of its exposures are read and nothing is reserved for it; it is kept in the config.")
            // This return leaves buildExposures itself, not just the mapIndexed lambda, so the
            // first bad entry ends the whole build and no later entry is checked.
            return null
        }
        CycleUnit(FilterType(filterName), sec, e.gain ?: 0, e.offset ?: 0, e.readoutMode, count)
    }
    return ExposureCycle(cycle)
}

/**
 * Parses an ISO-8601 UTC instant (surrounding whitespace ignored) to epoch
 * seconds, or null when it is absent or not one. Never throws.
 */
fun parseEpochSecond(s: String?): Long? {
    s ?: return null
    // Parse failures become null instead of propagating out.
    return runCatching { Instant.parse(s.trim()).epochSecond }.getOrNull()
}

private fun epochSecondsOf(s: String): Long? = parseEpochSecond(s)
