package com.taldarix.nightfront.ui.sky

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.model.Location
import java.time.Instant
import java.time.LocalDate

/**
 * Owns the date the sky shows, or null to follow real time.
 *
 * An explicitly chosen date is only stored when it differs from the
 * night the clock currently resolves to.
 */
internal class ObservingDate {
    /**
     * The shown night, or null for "follow real time"
     * ([resolveDate] off the current clock).
     */
    var date: LocalDate? by mutableStateOf<LocalDate?>(null)
        /**
         * Writes go only through setUnlessDefault and reset, which keep the rule that the current
         * night is stored as null.
         */
        private set

    /** True when the sky follows real time; false once a date has been
     *  explicitly chosen. */
    val isUnset: Boolean get() = date == null

    /**
     * The night under [instant] at [location].
     */
    fun resolveDate(location: Location, instant: Instant): LocalDate =
        DateResolver.dateFor(location, instant)

    /**
     * The concrete shown night, resolving [date] against the live clock
     * when unset.
     */
    fun dateOrResolve(
        location: Location,
        instant: Instant = Instant.now(),
    ): LocalDate =
        date ?: resolveDate(location, instant)

    /** Steps the shown night by [days], starting from the resolved night
     *  when unset; the result is stored through [setUnlessDefault]. */
    fun shiftBy(days: Int, location: Location, instant: Instant = Instant.now()) {
        // Stepping onto the currently resolved night reverts to following real time. Shifting +1
        // and then −1 from an unset state ends unset again.
        setUnlessDefault(dateOrResolve(location, instant).plusDays(days.toLong()), location, instant)
    }

    /**
     * Shows [date] — but a date that currently resolves to the
     * default stores as unset, so the sky keeps following real time.
     *
     * @param instant the clock reading used to decide whether [date]
     *   coincides with the default
     */
    fun setUnlessDefault(
        date: LocalDate,
        location: Location,
        instant: Instant = Instant.now(),
    ) {
        // The comparison uses this instant only. A stored date that later becomes tonight as the
        // clock advances stays explicit.
        this.date = if (date == resolveDate(location, instant)) null else date
    }

    /**
     * Reverts to "follow real time".
     */
    fun reset() {
        date = null
    }

    /** Resolves nights from clock readings. */
    companion object DateResolver {
        /**
         * The night under [instant] at [location].
         */
        fun dateFor(location: Location, instant: Instant = Instant.now()): LocalDate {
            // Sub-second precision is dropped; only whole epoch seconds reach the calculation.
            return TwilightCalculator.localDateOf(instant.epochSecond, location)
        }
    }
}
