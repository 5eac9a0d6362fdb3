/*
 * Turns parsed guiding logs into a per-night guiding report. extractSegments collapses the NINA
 * log's spans into time ranges per target, and findSegmentLabel maps a frame timestamp to one of
 * those ranges. buildNightReport groups sessions by date; for each night it walks the mount
 * frames, labels each frame with its target, and accumulates RMS per session, per target and per
 * five-minute slot. Each slot becomes a GuideWindow scored by the target's altitude at the slot
 * midpoint.
 */
package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.astro.HorizonCalculator
import com.taldarix.nightfront.model.Location
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Settling and predicted frames are counted but excluded from the session RMS,
 * the per-target RMS, and the 5-minute windows.
 */
object NightBuilder {

    /**
     * Width of the report's windows; roundDownToInterval aligns buckets to multiples of this
     * within the hour.
     */
    private val SLOT_DURATION: Duration = Duration.ofMinutes(5)

    /**
     * These are the mount, settling and predicted checks that buildNight applies inline: the mount
     * field must be exactly "Mount", and the frame must be neither settling nor predicted.
     */
    fun isGuidingMountFrame(frame: Phd2Frame): Boolean =
        frame.mount == "Mount" && !frame.settling && !frame.predicted

    /**
     * Collapses each process's spans into consecutive per-target segments.
     * Spans without an enclosing target stay unlabeled.
     */
    fun extractSegments(parse: NinaLogParseResult): List<GuideTargetSpan> {
        val segments = mutableListOf<GuideTargetSpan>()
        for (process in parse.processes) {
            // State is per process, so segments never merge across processes; the same target in
            // two processes yields two segments.
            var current: String? = null
            var segmentStart: LocalDateTime? = null
            var segmentEnd: LocalDateTime? = null

            // Emits the open segment only when a target is set; segmentStart and segmentEnd are
            // always assigned together with current, so the !! holds.
            fun closeSegment() {
                val name = current
                if (name != null) {
                    segments += GuideTargetSpan(name, segmentStart!!, segmentEnd!!)
                    current = null
                }
            }

            // seq breaks ties between spans that start at the same instant, which keeps the walk
            // deterministic.
            val ordered = process.spans.sortedWith(
                compareBy<NinaSpan> { it.start }.thenBy { it.seq }
            )
            for (span in ordered) {
                val target = span.enclosingTarget
                // Any change of target, including to or from null, ends the open segment, and a
                // null-target span opens nothing, so the sequence A, null, A gives two A segments.
                if (target != current) {
                    closeSegment()
                    if (target != null) {
                        current = target
                        segmentStart = span.start
                        segmentEnd = span.end
                    }
                } else if (target != null && span.end.isAfter(segmentEnd)) {
                    segmentEnd = span.end
                }
            }
            closeSegment()
        }
        // The result is sorted by start across all processes, which findSegmentLabel relies on for
        // its early break.
        return segments.sortedBy { it.start }
    }

    /** Target segment containing [time], preferring the one that started last. */
    fun findSegmentLabel(segments: List<GuideTargetSpan>, time: LocalDateTime): String? {
        var best: GuideTargetSpan? = null
        for (segment in segments) {
            // Requires segments sorted by start: once one starts after time, no later one can
            // contain it. Both ends are inclusive.
            if (segment.start.isAfter(time)) break
            if (time.isAfter(segment.end)) continue
            // The latest start wins, and ties go to the earlier end. With A at 20:00–23:00 and B
            // at 21:00–21:30, a frame at 21:15 is labelled B.
            if (best == null ||
                segment.start.isAfter(best.start) ||
                (segment.start == best.start && segment.end.isBefore(best.end))
            ) {
                best = segment
            }
        }
        return best?.name
    }

    fun roundDownToInterval(time: LocalDateTime): LocalDateTime {
        val interval = SLOT_DURATION.toMinutes()
        val truncated = time.withSecond(0).withNano(0)
        // Example: 21:47:33.5 truncates to 21:47:00, then 47 % 5 = 2 minutes are subtracted,
        // giving 21:45.
        return truncated.minusMinutes(truncated.minute.toLong() % interval)
    }

    fun buildNightReport(
        plan: Phd2Log,
        segments: List<GuideTargetSpan>,
        locationFor: (LocalDate) -> Location,
    ): Phd2GuideReport {
        // Sorting here lets callers pass segments in any order.
        val sortedSegments = segments.sortedBy { it.start }
        val nights = plan.sessions
            .groupBy { it.date }
            .mapNotNull { (date, sessions) ->
                buildNight(date, sessions, sortedSegments, locationFor(date), plan.options)
            }
            .sortedByDescending { it.night }
        return Phd2GuideReport(nights)
    }

    /**
     * The open window for one bucket and target; first and last are actual frame times, not bucket
     * edges.
     */
    private class TargetSlot(
        val slot: LocalDateTime,
        val target: String?,
        val first: LocalDateTime,
    ) {
        val stats = RmsAccumulator()
        var last: LocalDateTime = first
    }

    private fun buildNight(
        date: LocalDate,
        sessions: List<Phd2Session>,
        segments: List<GuideTargetSpan>,
        location: Location,
        zone: NightZoneResolver,
    ): GuideNight? {
        // If any session that night has a pixel scale, the whole night is reported in arcseconds
        // and sessions without a scale are counted as mixed-scale; otherwise everything stays in
        // pixels.
        val globalUnit =
            if (sessions.any { it.pixelScaleArcsecPerPx != null }) ScaleUnit.ARCSEC else ScaleUnit.PIXEL

        val windows = mutableListOf<GuideWindow>()
        val perTarget = mutableMapOf<String, RmsAccumulator>()
        val session = RmsAccumulator()
        var untargetedFrameCount = 0
        var mixedScaleFrameCount = 0
        var settlingFrameCount = 0
        var predictedFrameCount = 0
        var droppedFrameCount = 0

        for (plp in sessions.sortedBy { it.begin }) {
            droppedFrameCount += plp.dropped.size
            val sessionConverts = globalUnit == ScaleUnit.PIXEL || plp.pixelScaleArcsecPerPx != null
            // Slots never span sessions: each session starts with no open slot and closes its last
            // slot at the end.
            var slot: TargetSlot? = null

            for (frame in plp.frames) {
                if (frame.mount != "Mount") continue
                // Check order fixes the counters: a frame flagged both predicted and settling
                // counts only as predicted.
                if (frame.predicted) {
                    predictedFrameCount++
                    continue
                }
                if (frame.settling) {
                    settlingFrameCount++
                    continue
                }
                if (!sessionConverts) {
                    mixedScaleFrameCount++
                    continue
                }
                // A frame missing an error value in the chosen unit is skipped without being
                // counted anywhere.
                val ra =
                    (if (globalUnit == ScaleUnit.ARCSEC) frame.raErrorArcsec else frame.raErrorPx) ?: continue
                val dec =
                    (if (globalUnit == ScaleUnit.ARCSEC) frame.decErrorArcsec else frame.decErrorPx) ?: continue

                val target = findSegmentLabel(segments, frame.at)
                val bucket = roundDownToInterval(frame.at)
                // A new window opens when either the bucket or the target label changes, so a
                // target switch inside one bucket yields two windows.
                if (slot == null || slot.slot != bucket || slot.target != target) {
                    closeSlot(slot, windows, date, plp, location, zone)
                    slot = TargetSlot(bucket, target, frame.at)
                }
                slot.stats.add(ra, dec)
                slot.last = frame.at
                session.add(ra, dec)
                // Untargeted frames still feed the session RMS, but no per-target RMS.
                if (target == null) {
                    untargetedFrameCount++
                } else {
                    perTarget.getOrPut(target) { RmsAccumulator() }.add(ra, dec)
                }
            }

            closeSlot(slot, windows, date, plp, location, zone)
        }

        // When the session accumulator yields no RMS, the night is null and buildNightReport drops
        // this date.
        val sessionRms = session.toRms() ?: return null
        return GuideNight(
            date,
            globalUnit,
            windows.sortedBy { it.first },
            perTarget.mapNotNull { (name, acc) -> acc.toRms()?.let { GuideTargetRms(name, it) } },
            sessionRms,
            untargetedFrameCount,
            mixedScaleFrameCount,
            settlingFrameCount,
            droppedFrameCount,
            predictedFrameCount,
        )
    }

    private fun closeSlot(
        slot: TargetSlot?,
        windows: MutableList<GuideWindow>,
        date: LocalDate,
        plp: Phd2Session,
        location: Location,
        zone: NightZoneResolver,
    ) {
        slot ?: return
        // A slot whose accumulator yields no RMS produces no window.
        val rms = slot.stats.toRms() ?: return
        windows += GuideWindow(
            date,
            slot.slot,
            slot.first,
            slot.last,
            slot.target,
            rms,
            computeMidpointScore(plp, slot.first, slot.last, location, zone),
        )
    }

    /** Altitude at the slot midpoint, or null without target coordinates. */
    fun computeMidpointScore(
        plp: Phd2Session,
        first: LocalDateTime,
        last: LocalDateTime,
        location: Location,
        zone: NightZoneResolver,
    ): Double? {
        val raHours = plp.raHours ?: return null
        val decDeg = plp.decDeg ?: return null
        // The midpoint of the actual frames: 21:45:10 to 21:49:50 gives 21:47:30.
        val midpoint = first.plus(Duration.between(first, last).dividedBy(2))
        return HorizonCalculator.altitudeOf(
            raHours * 15.0,
            decDeg,
            location,
            zone.toInstant(midpoint).epochSecond,
        )
    }
}
