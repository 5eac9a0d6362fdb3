package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.astro.HorizonCalculator
import com.taldarix.nightfront.astro.MoonIllumination
import com.taldarix.nightfront.astro.MoonPosition
import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.MoonAvoidanceProfile
import com.taldarix.nightfront.model.MoonAvoidanceTable
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.model.applyHorizon
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

/**
 * Moon-avoidance calculations: dark hours with the moon up, and how a moon-avoidance
 * table compares with a moon-avoidance profile.
 */
object MoonWindowCalculator {

    /** 00:00 UTC of the day containing [ts]. */
    fun floorToDay(ts: Long): Long = Math.floorDiv(ts, 86400L) * 86400L

    /**
     * Step function for a site: dark when the Sun is at or below the astronomical
     * twilight depth, plus the Moon's altitude, azimuth and age.
     */
    fun makeVisibilityFunction(lat: Double, lon: Double): (Long) -> MoonSkyStep {
        val location = Location(lat, lon)
        val depth = TwilightCalculator.twilightDepth(TwilightType.ASTRONOMICAL)
        return { timestamp -> visibilityAt(location, depth, timestamp) }
    }

    private fun visibilityAt(location: Location, depth: Double, timestamp: Long): MoonSkyStep {
        val (ra, dec) = MoonPosition.equatorialPosition(timestamp)
        val topo = HorizonCalculator.toAltAz(ra, dec, location, timestamp)
        return MoonSkyStep(
            dark = TwilightCalculator.sunAltitude(location, timestamp) <= depth,
            moonAltDeg = topo.altitude,
            moonAzDeg = topo.azimuth,
            ageDays = MoonPosition.lunarAge(timestamp),
        )
    }

    /** Great-circle angle between two Alt/Az directions, in degrees. */
    fun angularSeparation(alt1: Double, az1: Double, alt2: Double, az2: Double): Double {
        val a1 = Math.toRadians(alt1)
        val a2 = Math.toRadians(alt2)
        val dAz = Math.toRadians(az1 - az2)
        val cosD = sin(a1) * sin(a2) + cos(a1) * cos(a2) * cos(dAz)
        // Rounding can push cosD slightly past ±1, and acos would then return NaN.
        return Math.toDegrees(acos(cosD.coerceIn(-1.0, 1.0)))
    }

    /**
     * Walks [profilePeriod] days from [windowStart] in 10-minute steps. Counts the dark
     * hours with the moon up, those hours per moon-altitude tier, and for each table the
     * hours weighted by the share of horizon points (every 10° of azimuth) whose
     * separation from the moon reaches the table's limit.
     */
    fun computeProfile(
        windowStart: Long,
        horizonAlt: (Double) -> Double,
        tableAlts: List<(ageDays: Double, altDeg: Double) -> Double>,
        visibilityAt: (Long) -> MoonSkyStep,
        profilePeriod: Double = 29.53059,
    ): MoonHours {
        val azimuths = (0 until 36).map { it * 10.0 }
        // Azimuths whose horizon is at or above 90° have no open sky, so they are not counted.
        val usable = azimuths.map { azDeg -> azDeg to horizonAlt(azDeg) }
            .filter { (_, horizon) -> horizon < 90.0 }
        val stepHours = 600.0 / 3600.0
        // The step count is truncated. With the default period, 29.53059 × 86400 / 600 = 4252.4,
        // so 4252 steps are taken.
        val steps = (profilePeriod * 86400.0 / 600).toLong()
        var moonUp = 0.0
        val allowed = DoubleArray(tableAlts.size)
        val tierHours = DoubleArray(MoonReportBuilder.altitudeBands.size + 1)
        for (i in 0 until steps) {
            val step = visibilityAt(windowStart + i * 600L)
            if (!step.dark || step.moonAltDeg <= 0.0) continue
            // With no usable azimuth, seps would be empty and the division by seps.size below
            // would fail, so such steps add no hours at all.
            if (usable.isEmpty()) continue
            moonUp += stepHours
            // The tier is the number of limits the moon altitude reaches, from 0 to limits.size,
            // which is why tierHours has one extra slot. Example: limits [20, 40] and altitude 30
            // give tier 1.
            tierHours[MoonReportBuilder.altitudeBands.count { step.moonAltDeg >= it }] += stepHours
            val seps = usable.map { (azDeg, horizon) ->
                angularSeparation(horizon, azDeg, step.moonAltDeg, step.moonAzDeg)
            }
            tableAlts.forEachIndexed { index, table ->
                val allowAbove = table(step.ageDays, step.moonAltDeg)
                // Each table adds the step's hours times the share of usable azimuths that reach
                // its limit. Example: 27 of 36 points give 1/6 h × 27/36 = 0.125 h.
                allowed[index] += stepHours * seps.count { it >= allowAbove } / seps.size
            }
        }
        return MoonHours(moonUp, allowed.toList(), tierHours.toList())
    }

    /**
     * Moon hours for the target's table and for its profile before and after the relative
     * setting is applied, with the table compared against the profile. Null unless the
     * settings are in profile mode with a profile and a relative setting.
     */
    fun computeSchedule(
        settings: MoonSection,
        target: MoonTableBuild,
        minAltitude: Double,
        horizon: HorizonProfile?,
        windowStart: Long,
        visibilityAt: (Long) -> MoonSkyStep = makeVisibilityFunction(target.site.latDeg, target.site.lonDeg),
    ): MoonVerdictHours? {
        // Null unless the mode is PROFILE and a profile is set.
        val moonProfile = settings.profile?.takeIf { settings.kind == ProfileKind.PROFILE } ?: return null
        val relative = settings.curve ?: return null
        val table = target.toModel()
        val resolved = MoonAngles.applyRelative(moonProfile, relative)
        // The order of this list sets the order of hours.allowed: table, profile, then the
        // resolved profile.
        val tables: List<(Double, Double) -> Double> = listOf(
            { ageDays, altDeg -> table.lookup(ageDays, altDeg) },
            profileFunction(moonProfile),
            profileFunction(resolved),
        )
        val hours = computeProfile(
            windowStart,
            { azDeg -> applyHorizon(minAltitude, horizon, azDeg) },
            tables,
            visibilityAt,
        )
        return MoonVerdictHours(
            hours.moonUpDark,
            hours.allowed[0],
            hours.allowed[1],
            hours.allowed[2],
            evaluateWindow(table, moonProfile, target.targetAltDeg, settings.moonAltDeg, hours.bestBand),
        )
    }

    /** The profile's limit as a function of (moon age, moon altitude). */
    fun profileFunction(profile: MoonAvoidanceProfile): (Double, Double) -> Double {
        // The custom curve is dropped before the limit function is built.
        val fresh = profile.copy(table = null)
        return { ageDays, altDeg -> MoonIllumination.moonSkyFraction(fresh, ageDays, altDeg) }
    }

    /** The profile's limit as a function of (moon altitude, moon age), as the charts read it. */
    fun toAltitudeFunction(profile: MoonAvoidanceProfile): (Double, Double) -> Double {
        val limit = profileFunction(profile)
        return { altDeg, ageDays -> limit(ageDays, altDeg) }
    }

    /** The age intervals of altitude band [band], as [splitIntervals] gives them. */
    fun steps(table: MoonAvoidanceTable, band: Int): List<MoonTableStep> = splitIntervals(table, band)

    /** The age intervals of [row], each with the table's value at its middle age (null if not finite). */
    fun splitIntervals(table: MoonAvoidanceTable, row: Int): List<MoonTableStep> {
        val ages = table.agesDays
        val altDeg = rowLookupAltitude(table, row)
        // Consecutive age bounds give one interval each, so n bounds give n − 1 intervals, and
        // none when there are fewer than two.
        return (0 until ages.lastIndex).map { index ->
            val value = table.lookup((ages[index] + ages[index + 1]) / 2, altDeg)
            MoonTableStep(ages[index], ages[index + 1], value.takeIf { it.isFinite() })
        }
    }

    /** Altitude at which [row] is read: just below the first bound for row 0, else the row's lower bound. */
    private fun rowLookupAltitude(table: MoonAvoidanceTable, row: Int): Double {
        val bounds = table.altBandEdgesDeg
        // Row 0 has no lower bound, so it is read 1° below the first bound.
        return if (row == 0) bounds.first() - 1.0 else bounds[row - 1]
    }

    fun clampedAngle(level: Double, targetAlt: Double): Double =
        MoonAngles.separationLimit(level, targetAlt).coerceAtMost(180.0)

    /** Altitude steps of [row], kept below the row's limit unless it is the last row. */
    fun filterLevels(row: Int): List<Double> {
        val steps = altitudeSteps(row)
        // The last row has no upper limit, so it keeps every step.
        return if (row >= MoonReportBuilder.altitudeBands.size) steps
        else steps.filter { it < MoonReportBuilder.altitudeBands[row] }
    }

    /**
     * Compares the table with the profile at one moon-altitude row: [snapRow] when it is a
     * valid row, otherwise the row for [moonAlt].
     */
    fun evaluateWindow(
        model: MoonAvoidanceTable,
        phaseSource: MoonAvoidanceProfile,
        targetAlt: Double,
        moonAlt: Double,
        snapRow: Int?,
    ): MoonComparison {
        val rows = 1..MoonReportBuilder.altitudeBands.size
        val steps: Map<Int, StepClass> = rows.associateWith {
            buildSteps(model, it, phaseSource, targetAlt)
        }
        // When every row gives the same result, no row is reported.
        val flatTargetAlt = steps.values.distinct().size == 1
        val row = when {
            // A snapRow outside 1..limits.size is ignored. The computed row is coerced into range,
            // so a moon below the first limit uses row 1.
            snapRow != null && snapRow in rows -> snapRow
            else -> MoonReportBuilder.altitudeBands.count { moonAlt >= it }.coerceIn(rows)
        }
        val shown = steps.getValue(row)
        val intervals = splitIntervals(model, row)
        val stricter = intervals.toRanges(shown.stricter)
        val looser = intervals.toRanges(shown.looser)
        return MoonComparison(
            stricter = stricter,
            looser = looser,
            band = row.takeUnless { flatTargetAlt },
            stricterEveryAge = shown.stricter.all { it },
            looserEveryAge = shown.looser.all { it },
            stricterPart = shown.stricterPart,
            looserPart = shown.looserPart,
        )
    }

    /**
     * For each age interval of [row], whether the table is stricter or looser than the
     * profile by more than 2° at any of the row's levels, both clamped to the level's angle.
     */
    private fun buildSteps(
        model: MoonAvoidanceTable,
        row: Int,
        alts: MoonAvoidanceProfile,
        targetAlt: Double,
    ): StepClass {
        val moonAlts = alts.copy(table = null)
        val separations = filterLevels(row).map { it to clampedAngle(it, targetAlt) }
        val stricterSteps = ArrayList<List<Double>>()
        val looserSteps = ArrayList<List<Double>>()
        for (step in splitIntervals(model, row)) {
            val stricter = mutableListOf<Double>()
            val looser = mutableListOf<Double>()
            for ((level, clamp) in separations) {
                // A non-finite table value counts as the clamp itself.
                val shown = step.deg?.coerceAtMost(clamp) ?: clamp
                // The profile is read at both ends of the interval and the larger value is kept,
                // then clamped like the table value.
                val effective = maxOf(
                    MoonIllumination.moonSkyFraction(moonAlts, step.fromDays, level),
                    MoonIllumination.moonSkyFraction(moonAlts, step.toDays, level),
                ).coerceAtMost(clamp)
                // Differences of 2° or less count as neither stricter nor looser.
                if (shown > effective + 2.0) stricter += level
                if (shown < effective - 2.0) looser += level
            }
            stricterSteps += stricter
            looserSteps += looser
        }
        val (stricterPart, looserPart) = classifyParts(stricterSteps, looserSteps)
            ?: (null to null)
        return StepClass(
            stricter = stricterSteps.map { it.isNotEmpty() },
            looser = looserSteps.map { it.isNotEmpty() },
            stricterPart = stricterPart,
            looserPart = looserPart,
        )
    }

    /**
     * Over the steps with both stricter and looser levels: whether the stricter levels all
     * lie below the looser ones, all above them, or neither.
     */
    private fun classifyParts(
        stricterSteps: List<List<Double>>,
        looserSteps: List<List<Double>>,
    ): Pair<MoonPartLevel, MoonPartLevel>? {
        // Only intervals with both stricter and looser levels decide the part levels. With none,
        // both part levels are null.
        val parts = stricterSteps.indices.filter { stricterSteps[it].isNotEmpty() && looserSteps[it].isNotEmpty() }
        if (parts.isEmpty()) return null
        return when {
            parts.all { stricterSteps[it].max() < looserSteps[it].min() } -> MoonPartLevel.LOW to MoonPartLevel.HIGH
            parts.all { stricterSteps[it].min() > looserSteps[it].max() } -> MoonPartLevel.HIGH to MoonPartLevel.LOW
            else -> MoonPartLevel.SOME to MoonPartLevel.SOME
        }
    }

    /**
     * Contiguous runs of allowed steps as age ranges; a run reaching the last step and one
     * starting at the first step are joined into a single range.
     */
    fun List<MoonTableStep>.toRanges(allowed: List<Boolean>): List<MoonAgeSpan> {
        val runs = ArrayList<IntRange>()
        var start = -1
        allowed.forEachIndexed { index, open ->
            if (open && start < 0) start = index
            if (!open && start >= 0) {
                runs.add(start until index)
                start = -1
            }
        }
        // A run still open after the loop ends at the last interval.
        if (start >= 0) runs.add(start..allowed.lastIndex)
        // The age axis wraps around, so a run ending at the last interval and one starting at the
        // first form a single span that crosses the end of the table. At least two runs are
        // needed, so one run covering everything stays whole. Example: allowed [T, F, T] gives
        // runs 0..0 and 2..2, which are joined into one span from interval 2's start to interval
        // 0's end, placed after the other runs.
        if (runs.size >= 2 && runs.first().first == 0 && runs.last().last == allowed.lastIndex) {
            val head = runs.removeAt(0)
            val moved = runs.removeAt(runs.lastIndex)
            return runs.map { MoonAgeSpan(this[it.first].fromDays, this[it.last].toDays) } +
                MoonAgeSpan(this[moved.first].fromDays, this[head.last].toDays)
        }
        return runs.map { MoonAgeSpan(this[it.first].fromDays, this[it.last].toDays) }
    }

    /** The Moon altitudes, in whole degrees up to 90°, that [row] is compared at: from the row's lower edge up. */
    private fun altitudeSteps(row: Int): List<Double> {
        val from = MoonReportBuilder.altitudeBands[row - 1].toInt()
        return (from..90).map { it.toDouble() }
    }

    /** Stricter/looser flags per age interval of one row, with the part levels. */
    private data class StepClass(
        val stricter: List<Boolean>,
        val looser: List<Boolean>,
        val stricterPart: MoonPartLevel?,
        val looserPart: MoonPartLevel?,
    )
}
