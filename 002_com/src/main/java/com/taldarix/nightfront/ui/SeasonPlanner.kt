package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.MotionConfig
import com.taldarix.nightfront.app.TailOffsetConfig
import com.taldarix.nightfront.app.TailOffsetRules
import com.taldarix.nightfront.astro.NightWindowFinder
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.ui.screens.groupConsecutive
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Seasonal planning aids. Two features:
 *
 *  1. Group ordering:
 *       - "seasonal" — rows stay in the given order (the default);
 *       - "name"    — by name, in natural order (digit runs compare by value);
 *       - "season-ends" — by the season end of each group (via [findSeasonEnd]).
 *
 *  2. [findSeasonEnd] — when a target's season ends at a site from a date, by
 *     walking a per-night value forward day by day.
 */
object SeasonPlanner {

    val sortModes: List<String> = listOf("seasonal", "name", "season-ends")

    /**
     * Null or unknown modes fall back to "seasonal".
     */
    fun normalizeSortMode(mode: String?): String = when (mode) {
        "name", "season-ends" -> mode
        else -> "seasonal"
    }

    fun sortModeLabel(mode: String): String = when (normalizeSortMode(mode)) {
        "name" -> "Name"
        "season-ends" -> "Season ends"
        else -> "Seasonal plan"
    }

    /** Label for the sort button, e.g. "Sort: Season ends ▾". */
    fun sortButtonLabel(mode: String): String = "Sort: ${sortModeLabel(mode)} \u25be"

    /** When the season ends, as found by [findSeasonEnd]. */
    sealed interface SeasonEnd {
        /** First date, after the target became observable, on which it is no longer observable. */
        data class Ends(val date: LocalDate) : SeasonEnd

        /** Observable, and still observable at the end of the lookahead. */
        data object NeverSets : SeasonEnd
        /** Not observable at all from this date onward within the lookahead. */
        data object NeverUp : SeasonEnd
        /** No value could be computed for some date on the way. */
        data object NotKnown : SeasonEnd
    }

    /** Month and day. */
    private val SHORT_DATE_FORMAT = DateTimeFormatter.ofPattern("MMM d", Locale.US)

    /** Month, day and year. */
    private val LONG_DATE_FORMAT = DateTimeFormatter.ofPattern("MMM d yyyy", Locale.US)

    /** Orders season ends by kind, and definite ends by date. */
    private val seasonEndOrder: Comparator<SeasonEnd> = Comparator { a, b ->
        val byKind = a.asOrderKey().compareTo(b.asOrderKey())
        if (byKind != 0) {
            byKind
        } else if (a is SeasonEnd.Ends && b is SeasonEnd.Ends) {
            a.date.compareTo(b.date)
        } else {
            // Two non-dated ends of the same kind are equal, so the name comparator decides.
            0
        }
    }

    /**
     * Renders [end] as a short label, e.g. `"ends Sep 5"` or `"never sets"`.
     * The year is added when the date is one year or more after [today].
     */
    fun describeEnd(end: SeasonEnd, today: LocalDate): String = when (end) {
        is SeasonEnd.Ends -> {
            // plusYears clamps Feb 29 to Feb 28.
            val oneYearAhead = today.plusYears(1)
            // A date exactly one year ahead already shows the year.
            if (end.date.isBefore(oneYearAhead)) {
                "ends ${SHORT_DATE_FORMAT.format(end.date)}"
            } else {
                "ends ${LONG_DATE_FORMAT.format(end.date)}"
            }
        }
        SeasonEnd.NeverSets -> "never sets"
        SeasonEnd.NeverUp -> "never up"
        SeasonEnd.NotKnown -> "end not known"
    }

    /**
     * When the season ends for a target, starting on [from]. A positive value of
     * [peakAltitudeOn] counts as observable. Returns
     *  - [SeasonEnd.NeverUp] if no date within [lookAheadDays] from [from] is
     *    observable;
     *  - [SeasonEnd.NotKnown] as soon as [peakAltitudeOn] returns null;
     *  - [SeasonEnd.Ends] at the first date with a value `<= 0`, searched for up
     *    to [lookAheadDays] days from the first observable date;
     *  - else [SeasonEnd.NeverSets].
     */
    fun findSeasonEnd(
        from: LocalDate,
        peakAltitudeOn: (LocalDate) -> Double?,
        lookAheadDays: Int = 366,
    ): SeasonEnd {
        // find the first observable date
        var day = from
        var probed = 0
        while (true) {
            // With lookAheadDays <= 0 this returns NeverUp without calling peakAltitudeOn.
            if (probed >= lookAheadDays) return SeasonEnd.NeverUp
            val peak = peakAltitudeOn(day) ?: return SeasonEnd.NotKnown
            // NaN is never > 0, so it counts as not observable here, yet it is not <= 0 below, so
            // there it counts as still observable.
            if (peak > 0) break
            day = day.plusDays(1)
            probed++
        }
        // descend from there
        repeat(lookAheadDays) {
            // The first pass re-reads the day that ended the search above, which is positive, so
            // an end always falls after the first observable date; the window covers that date and
            // the next lookAheadDays - 1 days, e.g. 366 days from the first observable one, and up
            // to twice lookAheadDays calls in all.
            val peak = peakAltitudeOn(day) ?: return SeasonEnd.NotKnown
            if (peak <= 0) return SeasonEnd.Ends(day)
            day = day.plusDays(1)
        }
        return SeasonEnd.NeverSets
    }

    // cache

    /** Cache key for a group's season end at a site; the horizon is compared by identity. */
    data class Key(
        val groupKey: String,
        val raDeg: Double,
        val decDeg: Double,
        val motion: MotionConfig?,
        val tailOffset: TailOffsetConfig?,
        val minAltitudeDeg: Double,
        val horizonId: Any,
        val location: Location,
        val twilightType: TwilightType,
        val from: LocalDate,
    )

    /** Equal only to a wrapper around the very same object. */
    private class IdentityRef(private val ref: Any?) {
        /**
         * The horizon is matched by reference, so an equal but separate profile gives a new key;
         * two null horizons are equal.
         */
        override fun equals(other: Any?): Boolean = other is IdentityRef && other.ref === ref

        override fun hashCode(): Int = System.identityHashCode(ref)
    }

    private val cache = ConcurrentHashMap<Key, SeasonEnd>()

    fun createCacheKey(
        rows: List<BookingForm>,
        directions: List<BookingForm>,
        site: Site,
    ): Key {
        // Throws NoSuchElementException on empty rows.
        val anchor = rows.first()
        // Grouped rows use the averaged direction and leave motion and tail offset out of the key,
        // matching the fixed-position path below.
        val (ra, dec) = if (anchor.checkOut != null) {
            averageDirection(directions)
        } else {
            anchor.booking.raDeg to anchor.booking.decDeg
        }
        return Key(
            groupKey = displayName(rows),
            raDeg = ra,
            decDeg = dec,
            motion = if (anchor.checkOut == null) anchor.motion else null,
            tailOffset = if (anchor.checkOut == null) anchor.tailOffset else null,
            minAltitudeDeg = site.minAltitudeDeg,
            horizonId = IdentityRef(site.horizon),
            location = site.location,
            twilightType = site.twilightType,
            from = site.from,
        )
    }

    /**
     * Memoises [findSeasonEnd] for [key], walking from [Site.from] of [site].
     */
    fun cachedSeasonEnd(
        rows: List<BookingForm>,
        key: Key,
        site: Site,
    ): SeasonEnd {
        // The key is used only for lookup and for ra/dec below; all other inputs come from site,
        // so the caller must build key from this same site.
        cache[key]?.let { return it }
        val anchor = rows.first()
        // Moving targets get their position per date from a prediction; a date
        // whose prediction fails has no value.
        val prediction = if (anchor.checkOut == null && anchor.motion != null) {
            // Only ungrouped rows with motion get a per-date prediction.
            TargetPrediction.create(anchor, site.location, site.twilightType, site.from, null)
        } else null
        val peakAltitudeOn: (LocalDate) -> Double? = if (prediction != null) {
            val offset = TailOffsetRules.selectCometOffset(anchor.motion, anchor.tailOffset)
            // Any exception becomes null, which makes findSeasonEnd stop with NotKnown.
            val positionOn: (LocalDate) -> Pair<Double, Double>? = { given ->
                runCatching { prediction.positionIfVisible(given, offset) }.getOrNull()
            }
            val altitude: (LocalDate) -> Double? = { given ->
                positionOn(given)?.let { (ra, dec) -> altitudeOn(ra, dec, site, given) }
            }
            altitude
        } else {
            { given: LocalDate -> altitudeOn(key.raDeg, key.decDeg, site, given) }
        }
        val end = findSeasonEnd(site.from, peakAltitudeOn = peakAltitudeOn)
        // Dropping every entry at 4096 bounds memory; concurrent misses may compute the same key
        // twice and store equal results.
        if (cache.size >= 4096) cache.clear()  // simple size cap
        cache[key] = end
        return end
    }

    /**
     * The per-night value walked by [findSeasonEnd] for the given RA/Dec at
     * [site] on [date]; positive counts as observable.
     */
    private fun altitudeOn(
        ra: Double,
        dec: Double,
        site: Site,
        date: LocalDate,
    ): Double = NightWindowFinder.observableHours(
        ra, dec, site.location, site.twilightType,
        site.minAltitudeDeg, date, site.horizon,
    )

    // ordering

    /**
     * Sorts [rows] per [mode]. "seasonal" keeps the incoming order. Otherwise
     * the rows are grouped, and the groups are sorted: "name" by name, in
     * natural order; "season-ends" by [endFor], then by name. If [endFor] has no
     * end for some group, groups with an end come first and all groups keep the
     * position of their key in [groupOrder] (unlisted groups last).
     */
    fun sortGroups(
        rows: List<BookingForm>,
        mode: String,
        groupOrder: List<String>,
        endFor: (targetName: String) -> SeasonEnd?,
    ): List<BookingForm> {
        val effective = normalizeSortMode(mode)
        // Returns the same list, not a copy.
        if (effective == "seasonal") return rows

        val sortableGroups = rows.groupConsecutive()
        val byName = Comparator<List<BookingForm>> { a, b ->
            compareNaturalOrder(secondaryName(a), secondaryName(b))
        }

        return when (effective) {
            "name" -> sortableGroups.sortedWith(byName).flatten()

            else -> {
                val ends = sortableGroups.associateNotNull { group ->
                    endFor(displayName(group))?.let { end -> displayName(group) to end }
                }

                // Some groups have no end: those with one first, then the given order.
                if (ends.size < sortableGroups.size) {
                    val orderIndex = HashMap<String, Int>()
                    // putIfAbsent keeps the first index when a key repeats in groupOrder.
                    groupOrder.forEachIndexed { i, groupKey -> orderIndex.putIfAbsent(groupKey, i) }
                    // sortedWith is stable, so groups missing from groupOrder keep their incoming
                    // relative order after the listed ones.
                    return sortableGroups.sortedWith(
                        compareBy<List<BookingForm>>(
                            { if (displayName(it) in ends) 0 else 1 },
                            { orderIndex[displayName(it)] ?: Int.MAX_VALUE },
                        )
                    ).flatten()
                }

                // Reached only when ends has an entry per group, so the !! lookups below cannot
                // fail; ties fall back to natural order of secondaryName.
                sortableGroups.sortedWith(
                    Comparator<List<BookingForm>> { a, b ->
                        seasonEndOrder.compare(ends[displayName(a)]!!, ends[displayName(b)]!!)
                    }.then(byName),
                ).flatten()
            }
        }
    }

    /**
     * Dated ends sort first by date, then NotKnown, NeverSets and NeverUp.
     */
    private fun SeasonEnd.asOrderKey(): Int = when (this) {
        is SeasonEnd.Ends -> 0
        SeasonEnd.NotKnown -> 1
        SeasonEnd.NeverSets -> 2
        SeasonEnd.NeverUp -> 3
    }

    // helpers

    fun displayName(group: List<BookingForm>): String =
        group.first().let { it.checkOut ?: it.contact }

    fun secondaryName(group: List<BookingForm>): String =
        group.first().let { it.email ?: it.name }

    /**
     * Compares two name strings the way a human sorts filenames/IDs: the trimmed,
     * lower-cased strings are split into alternating runs of digits and
     * non-digits, and corresponding runs are compared (numerically for digit
     * runs, as text for the rest). A digit run sorts before a non-digit run;
     * when one name runs out of runs first, it sorts first.
     */
    fun compareNaturalOrder(a: String, b: String): Int {
        val ta = splitDigitRuns(a)
        val tb = splitDigitRuns(b)
        val n = minOf(ta.size, tb.size)
        for (i in 0 until n) {
            val sa = ta[i]
            val sb = tb[i]
            // Runs are never empty, so index 0 exists.
            val ca = sa[0].isDigit()
            val cb = sb[0].isDigit()
            val c = when {
                // "file9" sorts before "file10": runs are ["file","9"] and ["file","10"], and 9 <
                // 10. "a07" and "a7" compare equal.
                ca && cb -> compareNumericStrings(sa, sb) // numeric value, not length-first
                // "2b" sorts before "b".
                ca -> -1  // digit runs precede other runs
                cb -> 1
                else -> sa.compareTo(sb)
            }
            if (c != 0) return c
        }
        // "item" sorts before "item2"; a blank name has no runs and sorts first.
        return ta.size.compareTo(tb.size) // a proper prefix sorts first
    }

    /** Splits [s] into maximal runs of digits vs. all other characters. */
    private fun splitDigitRuns(s: String): List<String> {
        // Locale.ROOT keeps lowercasing independent of the device locale.
        val lf = s.trim().lowercase(Locale.ROOT)
        val tokens = mutableListOf<String>()
        var start = 0
        while (start < lf.length) {
            val isDigit = lf[start].isDigit()
            var end = start
            while (end < lf.length && lf[end].isDigit() == isDigit) end++
            tokens.add(lf.substring(start, end))
            start = end
        }
        return tokens
    }

    /**
     * Compares two all-digit strings by numeric value without overflow: strip
     * leading zeros, then the shorter number is smaller; equal widths compare
     * digit-by-digit.
     */
    private fun compareNumericStrings(a: String, b: String): Int {
        // An all-zero run trims to "", so "000" equals "0".
        val an = a.trimStart('0')
        val bn = b.trimStart('0')
        return if (an.length != bn.length) an.length.compareTo(bn.length)
        else an.compareTo(bn)
    }

    private fun <T, K: Any, V> Iterable<T>.associateNotNull(transform: (T) -> Pair<K, V>?): Map<K, V> {
        val destination = mutableMapOf<K, V>()
        for (element in this) {
            val pair = transform(element)
            if (pair != null) destination[pair.first] = pair.second
        }
        return destination
    }

    /** Observing site and start date for season-end lookups. */
    data class Site(
        val location: Location,
        val twilightType: TwilightType,
        val minAltitudeDeg: Double,
        val horizon: HorizonProfile?,
        val from: LocalDate,
    )
}
