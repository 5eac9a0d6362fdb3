package com.taldarix.nightfront.ninalog

import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.zone.ZoneRules
import java.util.concurrent.ConcurrentHashMap

/**
 * Decides whether a wall-clock local time is the start of a one-hour DST spring-forward gap in any
 * time zone with a variable offset.
 *
 * The rule sets of all variable-offset zones are loaded lazily once, and each verdict is cached per
 * time and offset.
 */
object DstGapChecker {
    /**
     * Gaps of any other length, such as half-hour shifts, never count.
     */
    private val DST_GAP_DURATION: Duration = Duration.ofHours(1)

    private val allZoneRules: List<ZoneRules> by lazy { loadVariableRules() }
    /**
     * Keyed by offset seconds, so a null offset is cached apart from every real offset.
     */
    private val gapCache = ConcurrentHashMap<Pair<LocalDateTime, Int?>, Boolean>()

    /**
     * Whether [time] starts a spring-forward gap somewhere (the wall clock jumps over it); when
     * [offset] is given, only gaps whose offset before the jump is [offset] count.
     */
    fun isInDstGap(time: LocalDateTime, offset: ZoneOffset?) =
        gapCache.getOrPut(time to offset?.totalSeconds) {
            // getTransition gives a transition only for times inside a gap or overlap; matching
            // dateTimeBefore accepts only the gap's first instant.
            allZoneRules.any { rules ->
                rules.getTransition(time)?.let {
                    it.isGap &&
                        it.dateTimeBefore == time &&
                        it.duration == DST_GAP_DURATION &&
                        (offset == null || it.offsetBefore == offset)
                } ?: false
            }
        }

    /** All rule sets of the zones with variable offset (DST). Fixed-offset zones don't carry a gap. */
    private fun loadVariableRules() = ZoneId.getAvailableZoneIds()
        .map { ZoneId.of(it).rules }
        .filterNot { it.isFixedOffset }
        .distinct()
}
