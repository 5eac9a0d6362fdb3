package com.taldarix.nightfront.dispatch.scoring

import com.taldarix.nightfront.model.Target
import java.time.Instant
import java.time.LocalTime
import java.time.ZonedDateTime

/**
 * Prefers targets whose window closes earliest tonight.
 *
 * The window's end is measured from the local noon before it, as a fraction of a day, so an
 * earlier end scores higher.
 */
object SettingSoonest : ScoringCriterion {
    override val identifier = KEY

    override val displayName = LABEL

    override val description = DESCRIPTION

    override val weight = WEIGHT

    override fun score(target: Target, context: ScoringContext): Double {
        val windowStart = context.windowStart

        val window = context.timeFor(target)

        // Both values are epoch seconds.
        val windowEnd = windowStart + window

        val now = Instant.ofEpochSecond(windowEnd).atZone(context.zone)

        val noon1 = now.toLocalDate().atTime(LocalTime.NOON).atZone(context.zone)

        // Takes noon on the end's local date only if it lies strictly before the end, else the
        // previous day's noon. An end at 02:00 is therefore measured from the noon before.
        val noon: ZonedDateTime = if (noon1.toEpochSecond() < windowEnd) noon1 else noon1.minusDays(1)

        // For example, an end at 18:00 is 6 h after noon and scores 0.75. An end at 06:00 is 18 h
        // after and scores 0.25.
        return (1.0 - (windowEnd - noon.toEpochSecond()) / 86_400.0).coerceIn(0.0, 1.0)
    }

    private const val KEY = "setting-soonest"
    private const val LABEL = "Setting soonest"
    private const val DESCRIPTION = "Prefers targets whose window closes earliest tonight."

    private const val WEIGHT = 50
}
