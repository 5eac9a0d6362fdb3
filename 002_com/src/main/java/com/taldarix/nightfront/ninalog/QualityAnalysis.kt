package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime

/**
 * The seeing + guiding report: classifies each sub by how guiding covered its exposure
 * and groups the measured subs by filter.
 */
object QualityAnalysis {

    /** How far a session's last frame may fall short of a sub's end and still measure it. */
    private val GUIDE_TIME_TOLERANCE: Duration = Duration.ofSeconds(2)

    /** What a sub's exposure tells us about guiding over its own integration window. */
    sealed class Outcome {
        /** The sub has no usable exposure time (missing, non-finite or not positive). */
        data object NoExposure : Outcome()

        /** No guiding session overlapped the exposure window. */
        data object Unguided : Outcome()

        /** Sessions overlapped the window, but none covered it from its start to (nearly) its end. */
        data object PartlyGuided : Outcome()

        /** A session covered the window but carried too few guide samples to measure (<5). */
        data object Thin : Outcome()

        /** The measured sub. [startLocal] is the sub start. [unit] is how the session it was
         *  measured in was calibrated: the rms is in arcseconds (ARCSEC) or pixels (PIXEL). */
        data class Guided(val startLocal: LocalDateTime, val rms: GuideRms, val unit: ScaleUnit) : Outcome()

        /** The sub's observing night is not one of the plan's nights. */
        data object NotRead : Outcome()
    }

    /** How a group's charted subs split at their median RMS: the steady ones at or below
     *  it, the rest above. */
    data class RmsSummary(val medianRms: Double, val steady: FwhmSummary, val rest: FwhmSummary) {
        override fun toString() = "Split(medianRms=$medianRms, steady=$steady, rest=$rest)"
    }

    /** The sub count and median FWHM and eccentricity of one side of a split. */
    data class FwhmSummary(private val subs: Int, val fwhm: Double, val eccentricity: Double?) {
        override fun toString() = "Half(subs=$subs, fwhm=$fwhm, eccentricity=$eccentricity)"
    }

    /** Splits a group's charted subs at their median RMS; null for fewer than 10 subs or
     *  when either side comes out empty. */
    fun rmsSummary(o: SubGuidingFilter): RmsSummary? {
        if (o.charted.size < 10) return null
        val sorted = o.charted.sortedBy { it.rms.totalRms() }
        val medianRms = ScoreCalculator.median(sorted.map { it.rms.totalRms() })!!
        // Ties at the median go to the steady side. If enough subs share that value, the rest is
        // empty and the check below returns null.
        val steady = sorted.filter { it.rms.totalRms() <= medianRms }
        val rest = sorted.filter { it.rms.totalRms() > medianRms }
        if (steady.isEmpty() || rest.isEmpty()) return null
        return RmsSummary(medianRms, summarize(steady), summarize(rest))
    }

    /**
     * Callers pass a non-empty side. Eccentricity ignores subs without one.
     */
    private fun summarize(group: List<GuidedSub>) = FwhmSummary(
        group.size,
        ScoreCalculator.median(group.map { it.fwhm })!!,
        ScoreCalculator.median(group.mapNotNull { it.eccentricity })
    )

    /** Classify every sub and group the measured ones by filter. */
    fun groupResults(read: ScoreCalculator.ReadResult, plan: Phd2Log): SubGuidingReport {
        var notRead = 0
        // Keys compare ignoring case, so "Ha" and "HA" share one group under whichever spelling
        // came first.
        val byFilter = sortedMapOf<String, MutableList<Pair<PlacedSubframe, Outcome>>>(
            String.CASE_INSENSITIVE_ORDER
        )
        for (p in read.subs) {
            val o = outcomeOf(p, plan)
            // NotRead subs are only counted, so no group's total includes them.
            if (o is Outcome.NotRead) notRead++ else byFilter.getOrPut(p.filter) { mutableListOf() }.add(p to o)
        }
        val groups = byFilter.map { (filter, subs) ->
            val guided = subs.mapNotNull { (p, o) -> (o as? Outcome.Guided)?.let { p to it } }
            // Arcsec wins over pixels as soon as any guided sub was measured in it.
            val unit = if (guided.any { it.second.unit == ScaleUnit.ARCSEC }) ScaleUnit.ARCSEC else ScaleUnit.PIXEL
            val sameUnit = guided.filter { it.second.unit == unit }
            // An unmeasured sub makes no point, so it can't vote for the binning.
            val measured = sameUnit.filter { it.first.fwhm != null }
            // The chart scopes to one binning, picked from the measured subs.
            val binning = ScoreCalculator.mostFrequentValue(measured.map { it.first })
            val charted = measured.filter { it.first.binX == binning }
                .map { (p, a) -> GuidedSub(p, a.startLocal, a.rms, p.fwhm!!, p.eccentricity) }
                .sortedBy { it.startLocal }
            // otherUnit + noFwhm + otherBinning + charted.size always equals the guided count.
            SubGuidingFilter(
                filter, unit, binning,
                charted, subs.size,
                noExposure = subs.count { it.second is Outcome.NoExposure },
                unguided = subs.count { it.second is Outcome.Unguided },
                partlyGuided = subs.count { it.second is Outcome.PartlyGuided },
                thin = subs.count { it.second is Outcome.Thin },
                otherUnit = guided.size - sameUnit.size,
                unmeasured = sameUnit.size - measured.size,
                otherBinning = measured.size - charted.size
            )
        }
        return SubGuidingReport(groups, notRead)
    }

    /** The sub's start as local time, converted with [options]. */
    fun localTimeOf(p: PlacedSubframe, options: NightZoneResolver): LocalDateTime =
        options.localTime(Instant.ofEpochMilli(p.dateObsTicks))

    /**
     * What one sub's exposure says about guiding. The window is exposure seconds wide,
     * starting at the sub's local start time. A session measures the sub only when it
     * covers the start and reaches to within the tolerance of the end.
     */
    fun outcomeOf(p: PlacedSubframe, plan: Phd2Log): Outcome {
        val begin = localTimeOf(p, plan.options)
        // The night check comes first, so a sub outside the plan is NotRead even when it has no
        // exposure.
        if (NightDate.observingNight(begin) !in plan.nights) return Outcome.NotRead
        val seconds = p.exposureSec ?: return Outcome.NoExposure
        if (!seconds.isFinite() || seconds <= 0) return Outcome.NoExposure
        // Fractional seconds are truncated to whole milliseconds: 2.5 s gives 2500 ms.
        val end = begin.plus(Duration.ofMillis((seconds * 1000.0).toLong()))

        // Both bounds are inclusive, so a session touching only the first or last instant counts
        // as overlapping.
        val overlapping = plan.sessions.filter { !it.begin.isAfter(end) && !it.lastTime.isBefore(begin) }
        if (overlapping.isEmpty()) return Outcome.Unguided
        // The session must hold the start; its last frame may fall short of the end by the tolerance.
        val session = overlapping.firstOrNull {
            // For a 60 s sub from 22:00:00, a session from 21:50 whose last frame is 22:00:58
            // still qualifies, since 22:00:58 is not before 22:00:58.
            !it.begin.isAfter(begin) &&
                !it.lastTime.isBefore(end.minus(GUIDE_TIME_TOLERANCE))
        } ?: return Outcome.PartlyGuided

        // A calibrated session is read in arcsec columns, otherwise in pixel columns. A frame
        // missing either axis adds nothing.
        val inAnalysis = session.pixelScaleArcsecPerPx != null
        val acc = RmsAccumulator()
        framesBetween(session.frames, begin, end)
            .filter { NightBuilder.isGuidingMountFrame(it) }
            .forEach { f ->
                val dx = if (inAnalysis) f.raErrorArcsec else f.raErrorPx
                val dy = if (inAnalysis) f.decErrorArcsec else f.decErrorPx
                if (dx != null && dy != null) acc.add(dx, dy)
            }
        if (acc.count < 5) return Outcome.Thin
        return Outcome.Guided(begin, acc.toRms()!!, if (inAnalysis) ScaleUnit.ARCSEC else ScaleUnit.PIXEL)
    }

    /** Frames in [start, end], binary-searched out of the time-sorted list. */
    fun framesBetween(frames: List<Phd2Frame>, start: LocalDateTime, end: LocalDateTime): List<Phd2Frame> {
        var lo = 0
        var hi = frames.size
        // Lower-bound search: stops at the first frame not before start, so start is inclusive. It
        // relies on frames being sorted by time; `ushr` keeps the midpoint right even if lo + hi
        // overflows.
        while (lo < hi) { val mid = (lo + hi) ushr 1; if (frames[mid].at.isBefore(start)) lo = mid + 1 else hi = mid }
        var hi2 = lo
        // Walks forward while frames are not after end, so end is inclusive too.
        while (hi2 < frames.size && !frames[hi2].at.isAfter(end)) hi2++
        return frames.subList(lo, hi2)
    }
}
