package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.app.VisitExposureConfig
import com.taldarix.nightfront.ui.ReservationPlanner.ReservationSpec
import com.taldarix.nightfront.ui.SessionMarker.NoteMarker
import com.taldarix.nightfront.ui.SessionMarker.TimeSpanMarker
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale

/**
 * Pure, Android-free helpers for visit drafts.
 */
object VisitPlanner {
    /**
     * Structural validation of a visit draft: the host must be a moving
     * target, the window must pass [ReservationPlanner.buildReservation],
     * and every exposure row and the max-airmass field must parse.
     * Returns the [TimeSpanMarker] from [ReservationPlanner.buildReservation]
     * on success, otherwise a [NoteMarker] carrying the rejection code and
     * text (row rejections keep the window's start and end notes).
     */
    fun validateVisit(
        visit: VisitDraft,
        range: LongRange?,
        zone: ZoneId,
        knownTargetIds: Set<String>,
        movingHostIds: Set<String>,
        planetWindows: List<PlanetWindow>,
        filterRegistry: Set<String>?,
    ): SessionMarker {
        // Checked before the window is built, so a host that is not a moving target gets this code
        // even when its times are also invalid.
        if (visit.hostTargetId !in movingHostIds) {
            return NoteMarker(ReservationMessage(
                "not-a-moving-host",
                "A visit is reserved for a comet or asteroid.",
            ))
        }
        val built = ReservationPlanner.buildReservation(
            ReservationSpec(
                visit.draftId,
                visit.hostTargetId,
                visit.date,
                visit.startText,
                visit.endText,
                visit.useUtc,
                visit.storedStartEpochSec,
                visit.storedEndEpochSec,
                false,
            ),
            range,
            zone,
            knownTargetIds,
            planetWindows,
        )
        // Any result other than a span, such as the window's own rejection, is returned unchanged.
        // Rows are checked only once the window is valid.
        val structural = built as? TimeSpanMarker ?: return built
        // Every rejection from here on carries the window's start and end notes, so they stay
        // visible next to the row error.
        if (visit.rows.isEmpty()) return NoteMarker(ReservationMessage("no-rows", "Add at least one exposure."), structural.startNote, structural.endNote)
        // Rows are checked in order and the first failure wins; n is the 1-based row number used
        // in the message.
        visit.rows.forEachIndexed { i, row ->
            val n = i + 1
            // A null registry skips this check. The filter is compared trimmed, the same form
            // toExposureConfigs stores.
            if (filterRegistry != null && row.filter.trim() !in filterRegistry) return NoteMarker(ReservationMessage(
                "filter-not-in-registry",
                Notices.filterNotFound(row.filter.trim()),
            ), structural.startNote, structural.endNote)
            val seconds = row.exposureText.trim().toIntOrNull()
            if (seconds == null || seconds < 1) return NoteMarker(ReservationMessage(
                "bad-exposure",
                PlanText.exposureSecondsError(n),
            ), structural.startNote, structural.endNote)
            val count = row.countText.trim().toIntOrNull()
            if (count == null || count < 1) return NoteMarker(ReservationMessage(
                "bad-count",
                PlanText.exposureCountError(n),
            ), structural.startNote, structural.endNote)
            val gain = row.gainText.trim().toIntOrNull()
            if (gain == null || gain < 0) return NoteMarker(ReservationMessage(
                "bad-gain",
                PlanText.exposureGainError(n),
            ), structural.startNote, structural.endNote)
            // Offset accepts any integer, negative included. Gain and dither must be 0 or more,
            // and exposure and count at least 1.
            if (row.offsetText.trim().toIntOrNull() == null) return NoteMarker(ReservationMessage(
                "bad-offset",
                PlanText.exposureOffsetError(n),
            ), structural.startNote, structural.endNote)
            val dither = row.ditherText.trim().toIntOrNull()
            if (dither == null || dither < 0) return NoteMarker(ReservationMessage(
                "bad-dither",
                PlanText.exposureDitherError(n),
            ), structural.startNote, structural.endNote)
        }
        // Checked after the rows, so a bad row is reported ahead of a bad airmass.
        if (!VisitPlanner.isBlankOrAirmass(visit.maxAirmassText)) {
            return NoteMarker(
                ReservationMessage("bad-max-airmass", "Max airmass is not a number, 1.0 or more."),
                structural.startNote,
                structural.endNote,
            )
        }
        return structural
    }

    /**
     * True when [current] rows differ from [applied] after normalizing
     * whitespace and integer text. Null [applied] never counts as changed.
     */
    fun isChanged(
        current: List<VisitRowDraft>,
        applied: List<VisitRowDraft>?,
    ): Boolean {
        if (applied == null) return false
        // The comparison is positional, so reordering the same rows counts as a change.
        return current.map { normalizedRow(it) } != applied.map { normalizedRow(it) }
    }

    /**
     * [isChanged] with the current rows read from [configs]; null
     * [configs] counts as no rows.
     */
    fun differsFromConfigs(configs: List<VisitExposureConfig>?, applied: List<VisitRowDraft>?): Boolean =
        isChanged((configs ?: emptyList()).map(VisitRowDraft::fromConfig), applied)

    private fun normalizedRow(row: VisitRowDraft): List<Any?> =
        listOf(
            row.filter.trim(),
            normalizeNumber(row.exposureText),
            normalizeNumber(row.countText),
            normalizeNumber(row.gainText),
            normalizeNumber(row.ditherText),
            normalizeNumber(row.offsetText),
            row.readoutMode,
        )

    /**
     * " 007 " becomes "7", so padding and leading zeros are not edits. Text that is not an integer
     * is compared trimmed.
     */
    private fun normalizeNumber(text: String): String =
        text.trim().toIntOrNull()?.toString() ?: text.trim()

    /**
     * Strict parse of the visit's Max airmass field: a finite number of
     * at least 1.0, otherwise null.
     */
    fun parseAirmass(text: String): Double? {
        val value = text.trim().toDoubleOrNull() ?: return null
        // NaN and infinities parse but are rejected here. "0.9" gives null and " 1 " gives 1.0.
        return value.takeIf { it.isFinite() && it >= 1.0 }
    }

    /** Blank means no limit; anything else must parse with [parseAirmass]. */
    fun isBlankOrAirmass(text: String): Boolean = text.isBlank() || parseAirmass(text) != null

    /**
     * Returns [previous] when [text] is still its own formatted rendering,
     * so a value with more decimals than the field displays survives a
     * reopen; anything else is reparsed.
     */
    fun parseAirmassPreferring(text: String, previous: Double?): Double? =
        if (previous != null && text.trim() == formatAirmass(previous)) previous else parseAirmass(text)

    /**
     * Two decimals, then trailing zeros and a bare point are dropped: 1.50 gives "1.5", 2.0 gives
     * "2" and 1.234 gives "1.23". Locale.ROOT keeps the point as the separator so parseAirmass can
     * read the text back. Null gives an empty field.
     */
    fun formatAirmass(value: Double?): String = value?.let {
        "%.2f".format(Locale.ROOT, it).trimEnd('0').trimEnd('.')
    } ?: ""

    /**
     * Converts the draft's rows into persisted exposure configs. The
     * numeric fields are parsed strictly, so run this only on a draft
     * that passed [validateVisit].
     */
    fun toExposureConfigs(visit: VisitDraft): List<VisitExposureConfig> =
        visit.rows.map { row ->
            VisitExposureConfig(
                row.filter.trim(),
                row.exposureText.trim().toInt(),
                row.countText.trim().toInt(),
                row.gainText.trim().toInt(),
                row.offsetText.trim().toInt(),
                row.readoutMode,
                row.ditherText.trim().toInt(),
            )
        }

    /** Reopen round-trip: rows and fields from a persisted record. */
    fun fromReservation(
        reservation: ReservationConfig,
        id: ZoneId?,
        toDate: (Long) -> LocalDate,
    ): VisitDraft? {
        // A missing id or target, or an unparsable window end, gives null rather than a partial
        // draft.
        if (reservation.kind != "visit") return null
        val draftId = reservation.id ?: return null
        val hostId = reservation.targetId ?: return null
        val startSec = ReservationPlanner.parseEpochSeconds(reservation.windowStartUtc) ?: return null
        val endSec = ReservationPlanner.parseEpochSeconds(reservation.windowEndUtc) ?: return null
        // A null zone shows the clock in UTC and marks the draft as UTC.
        val zone = id ?: ZoneOffset.UTC
        // The date comes from the start only, so a window that crosses midnight keeps its start
        // date.
        return VisitDraft(
            draftId = draftId,
            hostTargetId = hostId,
            date = toDate(startSec),
            startText = ReservationPlanner.formatClock(startSec, zone),
            endText = ReservationPlanner.formatClock(endSec, zone),
            useUtc = id == null,
            rows = (reservation.exposures ?: emptyList()).map(VisitRowDraft::fromConfig),
            maxAirmassText = formatAirmass(reservation.maxAirmass),
            note = reservation.note.orEmpty(),
            storedStartEpochSec = startSec,
            storedEndEpochSec = endSec,
        )
    }

    /**
     * Samples [range] every [stepSec] from its start and returns the runs
     * of consecutive samples where [matches] holds, each spanning its first
     * to its last matching sample.
     */
    fun matchingSpans(
        range: LongRange,
        stepSec: Long,
        matches: (Long) -> Boolean,
    ): List<LongRange> {
        require(stepSec > 0L) { "stepSec must be positive" }
        val spans = ArrayList<LongRange>()
        var spanStart: Long? = null
        // This is read only while spanStart is set, and by then it holds a real match.
        var lastMatch = range.first
        var t = range.first
        // range.last is sampled only when it lies on the step grid: 0..10 with step 4 samples 0, 4
        // and 8. An empty range gives no spans.
        while (t <= range.last) {
            if (matches(t)) {
                if (spanStart == null) spanStart = t
                lastMatch = t
            } else if (spanStart != null) {
                // A span ends at its last matching sample, not at the first miss. Matches at 0 and
                // 5 with step 5, then a miss at 10, give 0..5, and a lone match gives t..t.
                spans += LongRange(spanStart, lastMatch)
                spanStart = null
            }
            t += stepSec
        }
        if (spanStart != null) spans += LongRange(spanStart, lastMatch)
        return spans
    }

    /**
     * The highest value of [altitudeAt] over samples every
     * [samplingStepSec] from the window start, plus the window end itself.
     */
    fun peakBoundaryAltitudeDegrees(
        window: LongRange,
        samplingStepSec: Long,
        altitudeAt: (Long) -> Double,
    ): Double {
        require(samplingStepSec > 0L) { "stepSec must be positive" }
        var peak = Double.NEGATIVE_INFINITY
        var t = window.first
        // Strict less-than leaves the end to the final call, so it is never sampled twice: 0..100
        // with step 30 samples 0, 30, 60, 90, then 100. The end is read even when the window is
        // empty.
        while (t < window.last) {
            peak = maxOf(peak, altitudeAt(t))
            t += samplingStepSec
        }
        return maxOf(peak, altitudeAt(window.last))
    }
}
