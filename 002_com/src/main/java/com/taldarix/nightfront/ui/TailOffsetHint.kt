package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.Planner
import com.taldarix.nightfront.app.TailOffsetConfig
import com.taldarix.nightfront.app.TailOffsetRules
import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.astro.TwilightCalculator
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import kotlin.math.absoluteValue

/**
 * Display text for the comet tail-offset hint row: the stored offset's separation and angle,
 * plus whichever notes apply to it.
 */
class TailOffsetHint(
    val separationText: String,
    val angleText: String,
    /** Null when the tail direction at night start is not known. */
    val caption: String?,
    /** Null when no phase line applies. */
    val phaseLine: String?,
    val headOutsideLine: String?,
    val noOpticsLine: String?,
    val inactiveOffsetLine: String?,
    val enabled: Boolean,
) {
    companion object {
        /**
         * The hint for a comet listing that has a prediction, or null when there is no prediction
         * or the listing's motion is not a comet's.
         */
        fun buildHint(
            listing: BookingForm,
            prediction: TargetPrediction?,
            date: LocalDate,
            tonight: Boolean,
            scale: CatalogEntry.Bounds?,
            frameShortSideDeg: Double?,
        ): TailOffsetHint? {
            // Only listings whose motion kind is exactly "comet" get a hint; any other kind, or no
            // prediction, hides the row.
            if (prediction == null || listing.motion?.kind != "comet") return null
            val offset = TailOffsetRules.selectCometOffset(listing.motion, listing.tailOffset)
            // Checked apart from the selected offset, so a stored offset that is not applied can
            // still be reported.
            val ignored = TailOffsetRules.isIgnoredCometOffset(listing.motion, listing.tailOffset)
            val limit = TailOffsetRules.offsetLimit(scale)
            val nightStart = Planner.nightStartEpoch(date, prediction.location, prediction.observer)
            // A direction that cannot be computed just leaves the caption and phase line out.
            val direction = runCatching {
                prediction.elements.tailDirectionAt(nightStart)
            }.getOrNull()
            // Degrees to arcseconds, so 0.5° becomes 1800″, the same unit as the stored
            // separation.
            val frameShortSideArcsec = frameShortSideDeg?.let { it * 3600.0 }
            val caption = direction?.let {
                OffsetMessages.tailAngleMessage(it.positionAngleDeg, if (tonight) "tonight" else "on $date")
            }
            val phaseLine = direction?.takeIf { it.isNearEdgeOn }?.let {
                OffsetMessages.phaseAngleMessage(it.phaseAngleDeg)
            }
            val headOutsideLine = if (offset != null && frameShortSideArcsec != null) {
                // The head can leave the frame past half the short side. With a 0.5° side that is
                // 900″, or 15′.
                if (offset.separationArcsec!! > frameShortSideArcsec / 2.0) {
                    "Past half the frame's short side, so the head can fall outside the frame, depending on rotation."
                } else null
            } else null
            val inactiveLine = if (ignored)
                "A stored offset is not applied (this version cannot read it). It is kept unless you set a new one or clear it."
            else null
            val noOpticsLine = if (limit == null)
                "The rig states no optics, so there is no frame to set an offset inside."
            else null
            return TailOffsetHint(
                separationText = offset?.separationArcsec?.let { OffsetMessages.formatArcminutes(it / 60.0) } ?: "0",
                angleText = offset?.angleFromTailDeg?.let { OffsetMessages.formatArcminutes(it) } ?: "0",
                caption = caption,
                phaseLine = phaseLine,
                headOutsideLine = headOutsideLine,
                noOpticsLine = noOpticsLine,
                inactiveOffsetLine = inactiveLine,
                enabled = limit != null || offset != null || ignored,
            )
        }

        /** The hint for [date], worded as "tonight" when [date] is the current date in the metrics' zone. */
        fun buildHint(
            listing: BookingForm,
            metrics: AnalysisState,
            prediction: TargetPrediction?,
            date: LocalDate,
            epoch: Instant = Instant.now(),
        ): TailOffsetHint? {
            // "Tonight" means the date matches the local date of the epoch in the metrics' zone,
            // not in the system zone.
            val tonight = date == TwilightCalculator.localDateOf(epoch.epochSecond, metrics.location)
            val scale = metrics.optics?.let { CatalogEntry.Bounds.ExposureScaleFactory.create(it) }
            return buildHint(listing, prediction, date, tonight, scale, metrics.optics?.let { minOf(it.horizontalFov, it.verticalFov) })
        }

        /**
         * Applies the separation text (in arcminutes) to the listing's tail offset and returns the
         * status line; blank text clears the offset.
         */
        fun applySeparationInput(metrics: AnalysisState, listing: BookingForm, text: String): String {
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return metrics.applyTailOffset(listing, null)
            val arcminutes = trimmed.toDoubleOrNull()?.takeIf { it.absoluteValue <= Double.MAX_VALUE }
                ?: return "Enter the offset in arcminutes, such as 6.5. Nothing was changed."
            return metrics.applyTailOffset(
                listing,
                TailOffsetConfig(
                    TailOffsetRules.roundToTenth(arcminutes * 60.0),
                    listing.tailOffset?.angleFromTailDeg ?: 0.0,
                ),
            )
        }

        /**
         * Applies the angle text (in degrees, blank meaning 0) to the listing's tail offset and
         * returns the status line; null when there is no offset and the angle is 0.
         */
        fun applyAngleInput(metrics: AnalysisState, listing: BookingForm, text: String): String? {
            val trimmed = text.trim()
            val angle = when {
                trimmed.isEmpty() -> 0.0
                else -> trimmed.toDoubleOrNull()?.takeIf { it.absoluteValue <= Double.MAX_VALUE }
                    ?: return "Enter the angle in degrees, such as 90. Nothing was changed."
            }
            // Uses only the applied offset, so an ignored stored offset counts as no offset here.
            val separation = TailOffsetRules.selectCometOffset(listing.motion, listing.tailOffset)?.separationArcsec
            if (separation == null) {
                // A blank or zero angle with no offset changes nothing and produces no status
                // line.
                return if (angle == 0.0) null
                else "Set an offset first: the angle says where the offset points. Nothing was changed."
            }
            return metrics.applyTailOffset(
                listing,
                TailOffsetConfig(separation, TailOffsetRules.normalizeAngle(angle)),
            )
        }
    }
}
