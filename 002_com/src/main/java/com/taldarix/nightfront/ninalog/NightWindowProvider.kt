package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.Instant
import java.time.LocalDate

/**
 * Resolves each date's night from the twilight span at [location], with
 * local times given by [converter].
 */
class NightWindowProvider(
    private val location: Location,
    private val profile: TwilightType,
    private val converter: NightZoneResolver,
) : NightResolver {
    override fun findNight(date: LocalDate): NightDarkness? {
        val span = TwilightCalculator.nightSpan(date, location, profile)
        // Equal ends also count, so a zero-length span yields null rather than an empty window.
        if (span.last <= span.first) return null // no true night at this date
        // Span bounds are epoch seconds; local times come from converter, not from location.
        val start = Instant.ofEpochSecond(span.first)
        val end = Instant.ofEpochSecond(span.last)
        return NightDarkness(
            dusk = converter.localTime(start),
            dawn = converter.localTime(end),
            duskUtc = start,
            dawnUtc = end,
        )
    }
}
