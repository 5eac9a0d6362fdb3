package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.app.MotionConfig
import com.taldarix.nightfront.app.Planner
import com.taldarix.nightfront.app.Planner.NightSlot
import com.taldarix.nightfront.app.Planner.NightVerdict
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.OrbitalTrack
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Screens catalog rows: derives a [MotionConfig] from each row, builds the orbit through
 * [Planner], runs the night scan and reduces it to a [SmallBodyWindow] — or to nothing, in which
 * case the body drops out of the result list.
 */
object DiscoveryScreener {

    /** Outcome of screening one row: a found window, no qualifying night ([NoLawOutcome.noLaw]
     * true when the body was screened without a brightness law), or a row that could not be
     * turned into an orbit or screened at all. */
    sealed interface ScreenOutcome {
        class Found(val candidate: SmallBodyWindow) : ScreenOutcome
        class NoLawOutcome(val noLaw: Boolean) : ScreenOutcome
        data object Unusable : ScreenOutcome
    }

    private const val ALPHA = 0.01720209895 // Gaussian gravitational constant
    private const val BETA1 = 1.01
    private const val BETA2 = 0.0176

    val dispatcher: CoroutineDispatcher by lazy(::createDispatcher)

    /**
     * Screen every [request.bodies] row on [dispatcher], 64 rows per concurrent chunk, calling
     * [onProgress] after each row. Checks for cancellation before each row.
     */
    suspend fun screenAll(
        request: ScreeningRequest,
        dispatcher: CoroutineDispatcher,
        onProgress: () -> Unit,
    ): ScreeningResult = withContext(dispatcher) {
        // The nights are computed once and shared read-only by every chunk.
        val nights = Planner.nightSlots(
            request.site,
            request.observingLaw,
            request.date,
            request.resultLimit,
        )
        val outcomes = request.bodies
            .chunked(64)
            .map { chunk ->
                async {
                    chunk.map { row ->
                        ensureActive()
                        // onProgress runs inside the chunk coroutines, so it can be called from
                        // several threads at once.
                        screen(row, request, nights).also { onProgress() }
                    }
                }
            }
            .awaitAll()
            .flatten()
        val candidates = outcomes.mapNotNull { (it as? ScreenOutcome.Found)?.candidate }
        ScreeningResult(
            candidates = candidates,
            screened = request.bodies.size,
            unusableOrbit = outcomes.count { it is ScreenOutcome.Unusable },
            noLaw = outcomes.count {
                (it as? ScreenOutcome.Found)?.candidate?.visibilityOnly == true ||
                    (it as? ScreenOutcome.NoLawOutcome)?.noLaw == true
            },
        )
    }

    fun screen(
        row: SmallBodyRow,
        request: ScreeningRequest,
        nights: List<NightSlot>,
    ): ScreenOutcome {
        val config = row.toMotionConfig()
        // Exceptions from toMotionConfig or buildOrbit are outside the try and reach screenAll.
        val orbit = Planner.buildOrbit(config, request.site).first ?: return ScreenOutcome.Unusable
        return try {
            val visibilityOnly = !Planner.hasBrightnessLaw(config)
            if (visibilityOnly && !orbit.isVisibleOn(request.date, request.resultLimit)) {
                // No perihelion passage close enough to the window: skip the ephemeris work.
                return ScreenOutcome.NoLawOutcome(noLaw = true)
            }
            // A pruned body that has a law reports noLaw = false.
            val samples = screenSamples(config, orbit, request, nights)
                ?: return ScreenOutcome.NoLawOutcome(noLaw = visibilityOnly)
            val candidate =
                buildCandidate(row, orbit, samples, visibilityOnly) { i -> Planner.elementsHold(orbit, nights[i].midEpochSec) }
            if (candidate != null) ScreenOutcome.Found(candidate) else ScreenOutcome.NoLawOutcome(noLaw = visibilityOnly)
        } catch (e: CancellationException) {
            // Rethrow so a cancel is never swallowed by the catch-all below.
            throw e
        } catch (e: Exception) {
            // A screening throw must never abort the whole pass: log it and count the body as
            // Unusable.
            System.err.println("NightFront: ${row.designation} could not be screened: $e")
            ScreenOutcome.Unusable
        }
    }

    /**
     * The night scan for one orbit through [Planner.forecastNights]. Null means the magnitude bounds
     * show that no night in the window can reach the limit.
     */
    fun screenSamples(
        config: MotionConfig,
        orbit: OrbitalTrack,
        request: ScreeningRequest,
        nights: List<NightSlot>,
    ): List<NightVerdict>? {
        // Without a brightness law only the visibility-only walk is possible.
        if (!Planner.hasBrightnessLaw(config)) {
            return Planner.forecastNights(
                cfg = config,
                track = orbit,
                location = request.site,
                minAltitudeDeg = request.minElevation,
                horizon = request.horizon,
                rule = Planner.NightRule.VisibilityOnly,
                nights = nights,
                stepSec = 1800L,
            )
        }

        val limit = request.apparentLimit
        val site1 = altitudeToAu(request.site)

        // Magnitude bound at perihelion and the closest attainable geocentric range: if even
        // that is fainter than the limit, no night can qualify.
        val closestMagnitude = predictedMagnitudeAt(config, orbit, site1)
        // A larger magnitude is fainter. A null bound, for example when q is below about 1.0168,
        // disables this pruning. With H = 15 and q = 3 the bound is about 18.87.
        if (closestMagnitude != null && closestMagnitude > limit) return null

        // Per-night flags from the weekly bounds; without any flagged night there is nothing to scan.
        val flags = visibilityFlags(config, orbit, nights, limit, site1)
        if (!flags.any { it }) return null

        return Planner.forecastNights(
            cfg = config,
            track = orbit,
            location = request.site,
            minAltitudeDeg = request.minElevation,
            horizon = request.horizon,
            rule = Planner.NightRule.Limit(limit),
            nights = nights,
            scanNight = { i -> flags[i] },
            stepSec = 1800L,
        )
    }

    /** The brightness law used to bound a body's magnitude. */
    sealed interface MagnitudeLaw {
        class PowerMagnitudeLaw(val absoluteMagnitude: Double, val slope: Double) : MagnitudeLaw
        class LinearMagnitudeLaw(val absoluteMagnitude: Double, val phaseSlope: Double) : MagnitudeLaw
    }

    fun lawFor(config: MotionConfig): MagnitudeLaw? {
        if (!Planner.hasBrightnessLaw(config)) return null
        return if (Planner.usesCometLaw(config)) {
            // hasBrightnessLaw and usesCometLaw must guarantee these fields are non-null, or the
            // !! throws.
            MagnitudeLaw.PowerMagnitudeLaw(absoluteMagnitude = config.m1!!, slope = config.k1!!)
        } else {
            // A missing phase slope defaults to 0.15.
            MagnitudeLaw.LinearMagnitudeLaw(absoluteMagnitude = config.h!!, phaseSlope = config.g ?: 0.15)
        }
    }

    fun predictedMagnitude(law: MagnitudeLaw, sunDistance: Double, siteDistance: Double): Double? {
        // The negated form also rejects NaN distances, which a plain <= 0.0 check would let
        // through.
        if (!(sunDistance > 0.0 && siteDistance > 0.0)) return null
        return when (law) {
            is MagnitudeLaw.PowerMagnitudeLaw ->
                if (law.slope < 0.0) null else {
                    // For M1 = 10, K1 = 10, Δ = 1 and r = 2 this gives about 13.01.
                    law.absoluteMagnitude + 5.0 * log10(siteDistance) + law.slope * log10(sunDistance)
                }
            is MagnitudeLaw.LinearMagnitudeLaw -> {
                // The phase slope only gates the result; the value has no phase term. In the H-G
                // system that term only adds to the magnitude, so this is the brightest the body
                // can be.
                if (law.phaseSlope !in 0.0..1.0) {
                    null
                } else {
                    law.absoluteMagnitude + 5.0 * log10(sunDistance * siteDistance)
                }
            }
        }
    }

    fun predictedMagnitudeAt(
        config: MotionConfig,
        orbit: OrbitalTrack,
        site1: Double,
    ): Double? {
        val law = lawFor(config) ?: return null
        return predictedMagnitude(
            law = law,
            sunDistance = orbit.perihelionAu,
            siteDistance = orbit.perihelionAu - (site1 + 1.0168),
        )
    }

    /**
     * This is Earth's equatorial radius plus the site elevation (negative elevations clamped to
     * 0), raised by 0.1% and converted to AU. At sea level it is about 4.27e-5 AU.
     */
    fun altitudeToAu(site: Location) = (6_378_137.0 + max(0.0, site.elevationMeters)) * 1.001 / 149_597_870_700.0

    /**
     * One weekly ephemeris sample: the heliocentric distance and the geocentric distance at
     * [epochSeconds].
     */
    class EphemerisPoint(val epochSeconds: Long, val distanceAu: Double, val deltaAu: Double)

    fun sampleEphemeris(orbit: OrbitalTrack, windowStart: Long, windowEnd: Long): List<EphemerisPoint> {
        val stepSeconds = 7L * 24 * 3600
        /**
         * There are always at least two samples, so segmentGood is never empty. A 10-day window
         * gives ceil(10/7) = 2 steps and 3 samples, with the last one past windowEnd.
         */
        val stepCount = max(1L, ceil((windowEnd - windowStart).toDouble() / stepSeconds).toLong())
        return (0..stepCount).map { step ->
            val epochSeconds = windowStart + step * stepSeconds
            EphemerisPoint(epochSeconds, orbit.airmassAt(epochSeconds), orbit.separationAt(epochSeconds))
        }
    }

    /**
     * Conservative magnitude bound across the span between two samples: both distances are
     * lowered by the largest change the span allows (the heliocentric one never below
     * perihelion), and the geocentric one further by twice the site offset.
     */
    fun magnitudeBetween(
        law: MagnitudeLaw,
        orbit: OrbitalTrack,
        first: EphemerisPoint,
        second: EphemerisPoint,
        site1: Double,
    ): Double? {
        val q = orbit.perihelionAu
        val e = orbit.eccentricity
        // dailyMotion is the perihelion speed from vis-viva, k·sqrt((1+e)/q) in AU per day, the
        // fastest the heliocentric distance can change. For q = 1, e = 0 it is about 0.0172, so a
        // 7-day span allows about 0.120 AU of change.
        val dailyMotion = ALPHA * sqrt((1.0 + e) / q)
        val deltaDays = (second.epochSeconds - first.epochSeconds).toDouble() / 86_400.0
        // A distance changing no faster than v per day cannot dip below (r_a + r_b − v·days)/2
        // between two samples. For r_a = r_b = 2 over 7 days that is about 1.940 AU.
        val r1 = max(q, (first.distanceAu + second.distanceAu - dailyMotion * deltaDays) / 2.0)
        // The geocentric distance is bounded the same way, at a rate of BETA1·dailyMotion + BETA2
        // AU per day.
        val maxDelta = (first.deltaAu + second.deltaAu - (BETA1 * dailyMotion + BETA2) * deltaDays) / 2.0
        // If the lowered geocentric distance is at most 2·site1, the result is null, and the span
        // then counts as good.
        return predictedMagnitude(law, r1, maxDelta - 2.0 * site1)
    }

    /**
     * Per-night flags: a night is flagged when any weekly span it touches may reach [limit].
     * Bodies without a brightness law get every night flagged.
     */
    fun visibilityFlags(
        config: MotionConfig,
        orbit: OrbitalTrack,
        nights: List<NightSlot>,
        limit: Double,
        site1: Double,
    ): BooleanArray {
        val flags = BooleanArray(nights.size)
        val law = lawFor(config)
        if (law == null) {
            flags.fill(true)
            return flags
        }

        // With no dusk on any night, every flag stays false.
        val windowStart = nights.mapNotNull { it.duskEpochSec }.minOrNull() ?: return flags
        // max() throws when some night has a dusk but none has a dawn. Inside screen, that throw
        // becomes Unusable.
        val windowEnd = nights.mapNotNull { it.dawnEpochSec }.max()
        val samples = sampleEphemeris(orbit, windowStart, windowEnd)

        // A span is good when its bound is unknown or reaches the limit.
        val segmentGood = BooleanArray(samples.size - 1)
        for (i in segmentGood.indices) {
            val magnitude = magnitudeBetween(law, orbit, samples[i], samples[i + 1], site1)
            segmentGood[i] = magnitude == null || magnitude <= limit
        }

        // A night is flagged when any span from its dusk to its dawn is good.
        val stepSeconds = 7L * 24 * 3600
        nights.forEachIndexed { i, night ->
            val dusk = night.duskEpochSec ?: return@forEachIndexed
            val dawn = night.dawnEpochSec ?: return@forEachIndexed
            // Dusk is never before windowStart, so the division floors to the span holding dusk. A
            // dawn past the last sample is clamped onto the last span.
            val first = ((dusk - windowStart) / stepSeconds).toInt().coerceIn(0, segmentGood.lastIndex)
            val last = ((dawn - windowStart) / stepSeconds).toInt().coerceIn(0, segmentGood.lastIndex)
            if (first <= last && (first..last).any { segmentGood[it] }) flags[i] = true
            // A dusk falling exactly on a sample boundary also counts the span before it.
            if (!flags[i] && first > 0 && dusk == samples[first].epochSeconds && segmentGood[first - 1]) {
                flags[i] = true
            }
        }
        return flags
    }

    /** Whether the next perihelion passage falls no later than 60 days after the window's last day. */
    fun OrbitalTrack.isVisibleOn(date: LocalDate, days: Int): Boolean {
        val firstReturn = nextPassage(date) ?: return false
        // 2_440_587.5 is the Julian date of the Unix epoch, so this turns epoch days into a Julian
        // date.
        return firstReturn <= date.toEpochDay() + days + 2_440_587.5 + 60.0
    }

    /** Julian date of the next perihelion passage from 60 days before [date], or null if none. */
    fun OrbitalTrack.nextPassage(date: LocalDate): Double? {
        val today = date.toEpochDay() + 2_440_587.5 - 60.0
        val anchor = perihelionJdTdb
        // An open orbit passes only once, so its anchor counts only if it lies at or after the
        // start.
        if (eccentricity >= 1.0) return anchor.takeIf { it >= today }
        // Kepler's third law, with a = q/(1−e) in AU and the period in days. q = 1, e = 0.5 gives
        // a = 2 and about 1033 days.
        val period = 365.25 * (perihelionAu / (1.0 - eccentricity)).pow(1.5)
        if (!period.isFinite() || period <= 0.0) return null
        // ceil gives the earliest passage at or after the start, whether the anchor lies before or
        // after it. For an anchor 2.3 periods after the start, ceil(−2.3) = −2, which lands 0.3
        // periods after the start.
        return anchor + ceil((today - anchor) / period) * period
    }

    /** Reduces the scanned nights to a [SmallBodyWindow], or null when no night qualifies.
     * Qualifying nights rejected by [isVisible] are counted separately. */
    fun buildCandidate(
        row: SmallBodyRow,
        orbit: OrbitalTrack,
        nights: List<NightVerdict>,
        visibilityOnly: Boolean,
        isVisible: (Int) -> Boolean,
    ): SmallBodyWindow? {
        val limitedUnknownNights =
            nights.indices.count { nights[it].qualifies && !isVisible(it) }
        val qualifying = nights.filter(NightVerdict::qualifies)
        if (qualifying.isEmpty()) return null
        // The brightest qualifying night with a known magnitude; null when none has one.
        val peak = Planner.brightestQualifying(nights)
        // The month with the most qualifying nights, then the brightest, then the earliest.
        val peakMonth = qualifying.groupBy { YearMonth.from(it.date) }
            .entries
            .sortedWith(compareByDescending<Map.Entry<YearMonth, List<NightVerdict>>> { it.value.size }
                .thenBy { it.value.mapNotNull(NightVerdict::magnitude).minOrNull() ?: Double.POSITIVE_INFINITY }
                .thenBy(Map.Entry<YearMonth, List<NightVerdict>>::key))
            .first().key
        return SmallBodyWindow(
            row = row,
            peakMagnitude = peak?.magnitude,
            peakNight = peak?.date,
            nights = qualifying.size,
            windowFrom = qualifying.first().date,
            windowTo = qualifying.last().date,
            bestMonth = peakMonth,
            perihelionAu = orbit.perihelionAu,
            visibilityOnly = visibilityOnly,
            unknownNights = limitedUnknownNights,
        )
    }

    fun SmallBodyRow.toMotionConfig() =
        MotionConfig(
            kind = kind,
            designation = designation,
            elements = elements,
            m1 = m1,
            k1 = k1,
            h = h,
            g = g,
        )

    private fun createDispatcher(): CoroutineDispatcher =
        Dispatchers.Default.limitedParallelism(max(1, Runtime.getRuntime().availableProcessors() / 2))
}
