/*
 * Builds the display facts for a booked moving target on a chosen night and keeps the resolved
 * orbit, site and twilight type so later positions can be recomputed. Factory.create drives the
 * work: it builds an orbit from the booking's motion config, samples it at the night start and one
 * hour later for position and speed, samples the frame at the middle of a possibly different
 * sample night, and adds fetched-age, window and magnitude text. The other companion functions
 * format these values; create calls several of them to build the summary.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.FrameGeometry
import com.taldarix.nightfront.app.Planner
import com.taldarix.nightfront.app.TailOffsetConfig
import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.astro.angularSeparation
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.OffsetMode
import com.taldarix.nightfront.model.OrbitalTrack
import com.taldarix.nightfront.model.TwilightType
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.math.sign

/**
 * What is shown about a booked moving target for a selected night: its position and motion,
 * the frame details, the observing window facts, the age of the fetched elements and the
 * predicted magnitude.
 *
 * The window timing and the predicted magnitude are read for the selected night, not for
 * "tonight".
 */
class TargetPrediction(
    val name: String,
    val ra: Double,
    val dec: Double,
    val summary: String,
    val details: String,
    val warning: OffsetMode,
    val fetchedNote: String?,
    val windowText: String?,
    val timing: String?,
    val outOfWindow: Boolean,
    val predictedMag: String?,
    /** The resolved orbital elements. */
    val elements: OrbitalTrack,
    val location: Location,
    val observer: TwilightType,
) {

    /** Sky position on [date] for the given tail-offset config. */
    fun positionOn(date: LocalDate, config: TailOffsetConfig?): Pair<Double, Double> {
        // The tail-offset config is applied to the stored elements before sampling, and the sample
        // is taken at the start of the given date's night for the stored location and twilight
        // type.
        val pos = Planner.applyTailOffset(elements, config).stateAt(
            Planner.nightStartEpoch(date, location, observer),
        )
        return pos.raDeg to pos.decDeg
    }

    /** Position on [date] only if the object is visible during that night, else null. */
    fun positionIfVisible(date: LocalDate, config: TailOffsetConfig?): Pair<Double, Double>? =
        if (Planner.isVisibleOnNight(elements, date, location, observer)) positionOn(date, config) else null

    companion object Factory {
        fun create(
            booking: BookingForm,
            location: Location,
            twilight: TwilightType,
            date: LocalDate,
            magnitude: Double?,
            now: Instant = Instant.now(),
            sampleNight: LocalDate = date,
        ): TargetPrediction? {
            // Returns null when the booking has no motion config or when Planner cannot build an
            // orbit from it.
            val config = booking.motion ?: return null
            val orbit = Planner.buildOrbit(config, location).first ?: return null
            val startEpoch = Planner.nightStartEpoch(date, location, twilight)
            val position = orbit.stateAt(startEpoch)
            // A second sample taken 3,600 seconds later gives the motion over one hour.
            val position1 = orbit.stateAt(startEpoch + 3_600)
            // The separation is multiplied by 3,600 and divided by 60, and the result is passed on
            // as arcseconds per minute; for example, 0.5 apart gives 30.0.
            val arcPerMinute =
                angularSeparation(position.raDeg, position.decDeg, position1.raDeg, position1.decDeg) * 3_600.0 / 60.0
            // Gives "tonight" only when the date equals the site's local date for now; any other
            // date gives "on " followed by the ISO date.
            val dateWord = if (date == TwilightCalculator.localDateOf(now.epochSecond, location)) "tonight" else "on $date"

            val summary = "$dateWord ${formatRightAscension(position.raDeg)} " +
                "${formatDeclination(position.decDeg)} (from its elements) \u00b7 " +
                "moving ${formatMotionRate(arcPerMinute)}"

            // The frame is sampled at the middle of the sample night, or at the night start
            // when no usable night span can be computed.
            val night: LongRange? = runCatching {
                // Any exception from the span calculation turns into a null night, which leads to
                // the fallback below.
                TwilightCalculator.nightSpan(sampleNight, location, twilight)
            }.getOrNull()
            // For example, a span from 1000 to 5000 is assessed at 3000. A span whose end is not
            // after its start falls back to the night start.
            val assessedEpoch =
                if (night != null && night.last > night.first) (night.first + night.last) / 2
                else Planner.nightStartEpoch(sampleNight, location, twilight)
            val frame = Planner.positionSample(orbit, assessedEpoch, FrameGeometry.isOrbitEnabled(config))
            // Refers to the sample night, which can differ from the selected date.
            val assessedDate =
                if (sampleNight == TwilightCalculator.localDateOf(now.epochSecond, location)) "tonight"
                else sampleNight.toString()
            val details = Planner.epochSummary(
                Planner.epochDate(orbit.epochJdTdb),
                frame.days,
                assessedDate,
                frame.arcsec,
            )
            // The class comes from the sampled arcseconds and the magnitude argument.
            val warning = FrameGeometry.classifyOffset(frame.arcsec, magnitude)

            // A missing or unparsable timestamp leaves the note null instead of failing.
            val fetchedNote = config.fetchedAtUtc?.let { raw ->
                val fetched = runCatching { Instant.parse(raw) }.getOrNull() ?: return@let null
                // Counts whole 24-hour periods. A timestamp in the future gives a negative count,
                // which is reported as "today".
                val age = ChronoUnit.DAYS.between(fetched, now)
                // Takes the first ten characters of the ISO instant text, which is its
                // year-month-day part.
                val fetchedDay = fetched.toString().substring(0, 10)
                val ageText = if (age <= 0) "today" else "${formatDays(age)} ago"
                "fetched $fetchedDay \u00b7 $ageText"
            }

            // Window facts are measured from the selected date.
            val hasWindow = booking.color != null || booking.label != null
            // The window nights are always looked up, and an unset bound comes back null.
            val (afterObsDate, beforeObsDate) = Planner.windowNights(booking.color, booking.label, location)
            // "(unreadable)" marks a booking that has window fields of which neither gave a date.
            val windowText = if (!hasWindow) null else {
                "window " + when {
                    afterObsDate != null && beforeObsDate != null -> "$afterObsDate to $beforeObsDate"
                    afterObsDate != null -> "from $afterObsDate"
                    beforeObsDate != null -> "until $beforeObsDate"
                    else -> "(unreadable)"
                }
            }
            val tooEarly = afterObsDate != null && date < afterObsDate
            val pastEnd = beforeObsDate != null && date > beforeObsDate
            val timing = when {
                !hasWindow -> null
                // For example, a window that opens 2 days after the date gives "starts in 2
                // nights".
                tooEarly -> "starts in ${formatNights(ChronoUnit.DAYS.between(date, afterObsDate))}"
                pastEnd -> "ended ${formatNights(ChronoUnit.DAYS.between(beforeObsDate, date))} ago"
                // The end night itself is counted, so a date three days before the end gives "4
                // nights left".
                beforeObsDate != null -> "${formatNights(ChronoUnit.DAYS.between(date, beforeObsDate) + 1)} left"
                else -> "no end date"
            }
            // Only a booking with a window can be out of it.
            val outOfWindow = hasWindow && (tooEarly || pastEnd)
            // Predicted brightness at the start of the selected night.
            val predictedMag = Planner.predictedMagnitude(config, orbit, startEpoch)?.let { mag ->
                String.format(Locale.ROOT, "predicted mag %.1f %s", mag, dateWord)
            }
            // The name is the readable kind label, not the booking's own name.
            return TargetPrediction(
                describeKind(config.kind),
                position.raDeg,
                position.decDeg,
                summary,
                details,
                warning,
                fetchedNote,
                windowText,
                timing,
                outOfWindow,
                predictedMag,
                orbit,
                location,
                twilight,
            )
        }

        /** Builds the prediction from the analysis state's site, twilight, magnitude and sample night. */
        fun createFromTarget(
            booking: BookingForm,
            state: AnalysisState,
            date: LocalDate,
            now: Instant = Instant.now(),
        ): TargetPrediction? =
            create(booking, state.location, state.twilight, date, state.optics?.let { minOf(it.horizontalFov, it.verticalFov) }, now, state.nightDate)

        /**
         * A null priority or one below 1 gives no label; 3 gives "#3 priority".
         */
        fun priorityLabel(priority: Int?): String? {
            val p = priority ?: return null
            return if (p < 1) null else "#$p priority"
        }

        fun describeKind(kind: String?): String = when (kind) {
            "comet" -> "Comet"
            "asteroid" -> "Asteroid"
            // Any other kind is shown with its first character in upper case, so "dwarf" becomes
            // "Dwarf".
            null, "" -> "Moving object"
            else -> kind.replaceFirstChar { it.uppercase() }
        }

        /**
         * Only OffsetMode.NONE leaves the text without the warning sign.
         */
        fun prefixWarning(text: String, warning: OffsetMode): String =
            if (warning == OffsetMode.NONE) text else "\u26a0 $text"

        fun lacksMotionConfig(booking: BookingForm): Boolean = booking.motion == null

        /**
         * The ROOT locale groups thousands with commas, so 1200 becomes "1,200 days" and 0 becomes
         * "0 days".
         */
        private fun formatDays(days: Long): String =
            if (days == 1L) "1 day" else String.format(Locale.ROOT, "%,d days", days)

        private fun formatNights(nights: Long): String =
            if (nights == 1L) "1 night" else String.format(Locale.ROOT, "%,d nights", nights)

        /** degrees of right ascension to HH:MM:SS of time */
        fun formatRightAscension(deg: Double): String {
            // Moves a negative remainder into the 0–360 range, so -15 becomes 345.
            val wrapped = ((deg % 360.0).let { if (it != 0.0 && sign(it) != sign(360.0)) it + 360.0 else it })
            // 345 degrees is 23 hours, or 82,800 seconds. The mod keeps a value that rounds up to
            // a full 24 hours at 00h 00m 00s.
            val seconds = (wrapped / 15.0 * 3600.0).roundToLong().mod(86_400L)
            return String.format(
                Locale.ROOT,
                "%02dh %02dm %02ds",
                seconds / 3600,
                (seconds % 3600) / 60,
                seconds % 60,
            )
        }

        fun formatDeclination(deg: Double): String {
            // Rounding is done on the absolute value, so both signs split the same way into
            // degrees, minutes and seconds.
            val total = (abs(deg) * 3600.0).roundToLong()
            // A negative value that rounds to zero gets "+", so -0.0001 is shown as "+0° 00′ 00″"
            // rather than with a minus sign.
            val sign = if (deg < 0.0 && total > 0) "\u2212" else "+"
            return String.format(
                Locale.ROOT,
                "%s%d\u00b0 %02d\u2032 %02d\u2033",
                sign,
                total / 3600,
                (total % 3600) / 60,
                total % 60,
            )
        }

        /**
         * Rates of 600″ per minute or more are shown in arcminutes, so 900 becomes "15.0′/min".
         * Rates from 100 up to that limit show whole arcseconds, and slower rates show one
         * decimal.
         */
        fun formatMotionRate(arcsecPerMinute: Double): String = when {
            arcsecPerMinute >= 600 -> String.format(Locale.ROOT, "%.1f\u2032/min", arcsecPerMinute / 60.0)
            arcsecPerMinute >= 100 -> String.format(Locale.ROOT, "%.0f\u2033/min", arcsecPerMinute)
            else -> String.format(Locale.ROOT, "%.1f\u2033/min", arcsecPerMinute)
        }
    }
}
