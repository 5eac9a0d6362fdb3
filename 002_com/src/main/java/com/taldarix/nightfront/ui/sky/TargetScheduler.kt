package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.app.MotionConfig
import com.taldarix.nightfront.app.Planner
import com.taldarix.nightfront.app.TailOffsetConfig
import com.taldarix.nightfront.app.TailOffsetRules
import com.taldarix.nightfront.astro.SkyPoint as SkyPosition
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.OrbitalTrack
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.ui.BookingForm
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.IdentityHashMap

/**
 * Computes and caches target positions and night tracks for one night
 * at one location.
 *
 * Entries are keyed by the editing form's identity and validated
 * against everything a target's placement reads off the form, so an
 * in-place edit to a form's mutable fields never serves a stale
 * position.
 *
 * @property date the night the sky currently shows
 */
class TargetScheduler(
    val date: LocalDate,
    private val location: Location,
    private val config: TwilightType,
) {
    /**
     * A target's computed position for the skies to place.
     *
     * @property ra right ascension
     * @property dec declination
     * @property outside true when [date] falls beyond the target's
     *   tracked night window
     * @property frameRa in-frame right ascension for the selected tail
     *   offset; equals [ra] when no offset frame applies
     * @property frameDec in-frame declination; see [frameRa]
     * @property known true when the target's orbit resolves and the
     *   target is visible on [date]
     */
    class TargetPosition(
        val ra: Double,
        val dec: Double,
        val outside: Boolean,
        val frameRa: Double,
        val frameDec: Double,
        val known: Boolean,
    )

    /**
     * One sample on a target's night track.
     *
     * @property date the night
     * @property labeled true for nights whose date label is shown
     */
    class NightEntry(
        val date: LocalDate,
        val ra: Double,
        val dec: Double,
        val labeled: Boolean,
    )

    /**
     * A cache slot keyed by the editing form's identity, validated
     * against everything a target's placement reads off the form.
     */
    private class CacheEntry(
        val motion: MotionConfig,
        val start: String?,
        val end: String?,
        val tailOffset: TailOffsetConfig?,
    ) {
        var position: TargetPosition? = null
        var done = false
        var samples: List<NightEntry>? = null
    }

    /**
     * Keyed by reference, not equals, so two equal but distinct forms get separate slots. Entries
     * are never removed while this scheduler lives.
     */
    private val cache = IdentityHashMap<BookingForm, CacheEntry>()

    /**
     * The entry for [form] when the cached entry still matches the
     * form's motion, night range text and tail offset, else a fresh
     * one; null when the form has no motion.
     */
    private fun cacheEntryFor(form: BookingForm): CacheEntry? {
        val motion = form.motion ?: return null
        val cached = cache[form]
        // The color and label texts are the start and end handed to parseNightRange. Any change to
        // them, to motion or to tailOffset invalidates both the position and the samples.
        if (cached == null || cached.motion != motion ||
            cached.start != form.color || cached.end != form.label ||
            cached.tailOffset != form.tailOffset
        ) {
            // Replacing the slot drops the stale position and samples together, so neither
            // outlives the form values it was computed from.
            val fresh = CacheEntry(motion, form.color, form.label, form.tailOffset)
            cache[form] = fresh
            return fresh
        }
        return cached
    }

    /** The target's position for the skies, cached by form identity. */
    fun positionOf(form: BookingForm): TargetPosition? {
        val entry = cacheEntryFor(form) ?: return null
        // done separates "computed, and the answer was null" from "not computed yet", so a failed
        // solve is not retried on every call.
        if (entry.done) return entry.position
        // Non-null here because cacheEntryFor returns null when motion is null.
        val motion = form.motion!!
        val frame = solveFrame(motion, date, location, config)
        // A null endpoint leaves that side open, so outside is true only past a parsed bound.
        val (from, until) = Planner.windowNights(form.color, form.label, location)
        val outside = (from != null && date.isBefore(from)) ||
            (until != null && date.isAfter(until))
        // The in-frame position only departs from the sky position when the
        // frame solve succeeded and a tail offset applies to the motion;
        // otherwise frameRa/frameDec fall back to ra/dec.
        val inFrame = if (frame != null &&
            TailOffsetRules.selectCometOffset(motion, form.tailOffset) != null
        ) {
            CometFrameFactory.buildFrame(form, date, location, config)
                ?.headAt(form.tailOffset)
        } else {
            null
        }
        // known: the orbit resolves and the target is visible on this night.
        val known = Planner.buildOrbit(entry.motion, location).first
            .let { it != null && Planner.elementsHold(it, date, location, config) }
        // A failed frame solve caches a null position, even though outside and known were
        // computed.
        entry.position = frame?.let {
            TargetPosition(
                ra = it.raDeg,
                dec = it.decDeg,
                outside = outside,
                frameRa = inFrame?.raDeg ?: it.raDeg,
                frameDec = inFrame?.decDeg ?: it.decDeg,
                known = known,
            )
        }
        entry.done = true
        return entry.position
    }

    /** The night track samples for [form] — empty when the form has no
     *  motion or its orbit doesn't resolve. Only nights on which the
     *  target is visible are sampled; every fourth night of the range
     *  and the last sample are labeled. */
    fun nightSamplesFor(form: BookingForm): List<NightEntry> {
        val entry = cacheEntryFor(form) ?: return emptyList()
        val cached = entry.samples
        if (cached != null) return cached
        // A missing orbit yields an empty sample list, which is cached like any other result.
        val orbit = Planner.buildOrbit(form.motion!!, location).first
        val (from, until) = Planner.windowNights(form.color, form.label, location)
        val nights = nightRange(from, until, date)
        val visible = if (orbit == null) {
            emptyList<Triple<Int, LocalDate, SkyPosition>>()
        } else {
            // index counts nights in the whole range, not visible ones. Labels therefore fall on
            // every fourth calendar night, and nights skipped as invisible take their labels with
            // them.
            nights.mapIndexedNotNull { index, night ->
                if (!Planner.elementsHold(orbit, night, location, config)) {
                    null
                } else {
                    // A night that passes visibility but fails to solve is dropped as well.
                    solveWith(orbit, night, location, config)?.let { Triple(index, night, it) }
                }
            }
        }
        // i counts visible samples only, so the track's final point is labeled even off the
        // four-night grid. For example, visible range indexes 1, 2, 4, 5, 9 label 4 and 9.
        return visible.mapIndexed { i, (index, night, point) ->
            NightEntry(night, point.raDeg, point.decDeg, index % 4 == 0 || i == visible.lastIndex)
        }.also { entry.samples = it }
    }

    /**
     * Position solving and night enumeration shared by every scheduler.
     */
    companion object PositionSolver {
        /** Longest time span (days) traced as a night track. */
        private const val NIGHT_CAP = 400

        /** Builds the orbit for [motion] and solves it on [date]; null
         *  when no orbit resolves. */
        fun solveFrame(
            motion: MotionConfig,
            date: LocalDate,
            location: Location,
            config: TwilightType,
        ): SkyPosition? {
            val orbit = Planner.buildOrbit(motion, location).first ?: return null
            return solveWith(orbit, date, location, config)
        }

        /** Solves [orbit] for [date]'s night; null when the solve fails
         *  or yields a non-finite position. */
        private fun solveWith(
            orbit: OrbitalTrack,
            date: LocalDate,
            location: Location,
            config: TwilightType,
        ): SkyPosition? {
            // Any exception from nightStartEpoch or stateAt becomes null rather than propagating.
            val state = runCatching {
                orbit.stateAt(Planner.nightStartEpoch(date, location, config))
            }.getOrNull() ?: return null
            // NaN or infinite coordinates are treated as a failed solve.
            return if (state.raDeg.isFinite() && state.decDeg.isFinite()) {
                SkyPosition(state.raDeg, state.decDeg)
            } else {
                null
            }
        }

        /**
         * Nights for [startDate]..[endDate] (defaulting to 14 nights
         * before and 60 after [anchor]), bounded to a [NIGHT_CAP]-night
         * span around [anchor] so far-apart endpoints can't enumerate
         * an absurd night count.
         */
        fun nightRange(
            startDate: LocalDate?,
            endDate: LocalDate?,
            anchor: LocalDate,
        ): List<LocalDate> {
            var from = startDate ?: anchor.minusDays(14)
            var until = endDate ?: anchor.plusDays(60)
            // A reversed range enumerates nothing.
            if (until.isBefore(from)) return emptyList()
            // The count is inclusive, so a span 400 days apart is 401 nights and gets capped.
            if (ChronoUnit.DAYS.between(from, until) + 1 > NIGHT_CAP) {
                // The anchor is clamped into the range so the window stays inside it.
                val pivot = when {
                    anchor.isBefore(from) -> from
                    anchor.isAfter(until) -> until
                    else -> anchor
                }
                // With the anchor mid-way through a 1000-night range, this gives anchor−200
                // through anchor+199, which is 400 nights.
                from = maxOf(from, pivot.minusDays((NIGHT_CAP / 2).toLong()))
                until = minOf(until, from.plusDays(NIGHT_CAP.toLong() - 1))
            }
            // Both ends are inclusive, and from is never after until here, so at least one night
            // is returned.
            return generateSequence(from) { if (it < until) it.plusDays(1) else null }
                .toList()
        }
    }
}
