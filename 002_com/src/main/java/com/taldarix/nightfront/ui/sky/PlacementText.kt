/*
 * Builds the words shown in the guided placement strip from the placement model, fit and snap
 * results, and tile load counts, keeping no state between calls. describePlacementSummary joins
 * coordinates, position angle, scale, pin state and refinement into one line split by " · ".
 * describeResult sends a SnapOutcome through describeRefineResult, which hands snaps to
 * describeSnap and describeMatch and tile problems to describeTileFailure. Scales are rounded to
 * thousandths and then passed to FrameMetadataParser.formatNumber; angles, residuals and
 * correlations use "%.1f" or "%.2f" with Locale.ROOT, so the decimal separator is a dot whatever
 * the default locale.
 */
package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.skymap.PointerMode as DragMode2
import com.taldarix.nightfront.skymap.FitResult
import com.taldarix.nightfront.skymap.FrameMetadataParser
import com.taldarix.nightfront.skymap.GuidedPlacementModel
import com.taldarix.nightfront.skymap.GuidedStartScale as PlateScale
import com.taldarix.nightfront.skymap.SnapFit
import com.taldarix.nightfront.skymap.SnapOutcome
import com.taldarix.nightfront.skymap.TilesNotLoaded as TileLoadState

import java.util.Locale

/**
 * The guided placement strip's user-facing words.
 */
internal object PlacementText {

    fun describePlacing(name: String): String = "Placing: $name"

    fun describeLinked(who: String): String = "linked to $who"

    fun describeBlinkPercent(alpha: Float): String {
        // The alpha fraction is scaled to a whole percent, so 0.456 gives 45.6, which rounds to 46
        // and reads "46 % · hold Space to blink".
        val label = "${Math.round(alpha * 100)} % · hold Space to blink"
        return label
    }

    fun describeScale(scaleArcsecPerPixel: Double, locked: Boolean): String {
        // Rounding to thousandths comes before formatting, so 1.23456″/px is handed to
        // formatNumber as 1.235.
        val value = FrameMetadataParser.formatNumber(scaleArcsecPerPixel.roundThousandths())
        return "Scale $value″/px · ${if (locked) "locked" else "free"}"
    }

    fun describePanels(base: String, panelCount: Int): String {
        // Only a count above one names the panels; a count of 1, 0 or below falls back to the
        // single "frame" wording.
        val text = if (panelCount > 1) "$base · $panelCount panels (guide only)"
        else "$base frame (guide only)"
        return text
    }

    fun describeDragMode(mode: DragMode2, centerLocked: Boolean): String {
        // The center lock changes only the middle phrase of the move hint: corner dragging then
        // rotates alone instead of rotating and scaling.
        val text = when (mode) {
            DragMode2.MOVE -> "Drag the image to move it · ● corner: rotate" +
                (if (centerLocked) " (scale locked)" else " and scale") +
                " · arrows nudge 1 px, Shift 10 · [ ] rotate 0.1° · drag the sky to pan"
            DragMode2.PIN -> "Pin stars: click a star in your image, then the same " +
                "star on the map · drag the sky to pan"
        }
        return text
    }

    fun describePlacementSummary(
        centerRaDeg: Double,
        centerDeclDeg: Double,
        rotationDeg: Double,
        scaleArcsecPerPixel: Double,
        state: GuidedPlacementModel,
    ): String {
        // Angles from 359.95 up would print as "360.0" under "%.1f", so they are shown as 0.0; for
        // example, 359.97 reads "PA 0.0°".
        val rotationText = if (rotationDeg >= 359.95) 0.0 else rotationDeg
        val parts = listOf(
            "${GalleryText.formatRightAscension(centerRaDeg)} " +
                GalleryText.formatDeclination(centerDeclDeg),
            "PA ${"%.1f".format(Locale.ROOT, rotationText)}°",
            "${FrameMetadataParser.formatNumber(scaleArcsecPerPixel.roundThousandths())}″/px",
            describePinState(state),
            describeRefinement(state),
        )
        // The pin-state and refinement parts are empty when there are no pins or no snap; dropping
        // them here keeps the line free of doubled separators.
        val text = parts.filter { it.isNotEmpty() }.joinToString(" · ")
        return text
    }

    /** How the refinement stands, and — after a snap — what it matched. */
    private fun describeRefinement(state: GuidedPlacementModel): String =
        when (val snap = state.snap) {
            // With no snap there is nothing to report, and the summary filters this empty string
            // out.
            null -> ""
            else -> if (state.movedSinceSnap) {
                "refined, then moved by hand"
            } else {
                "refined: ${describeMatch(snap)}"
            }
        }

    /** What the pins stand on: their fit, or a move by hand since. */
    private fun describePinState(state: GuidedPlacementModel): String {
        // Copying the fit into a local lets the branch below read pinCount and residualArcsec
        // without re-reading state.fit.
        val fitted = state.fit
        return when {
            state.pins.isEmpty() -> ""
            // A fit counts only while nothing has been moved since it was made. One pin gives a
            // shift, two an exact fit, and more a residual; a missing residual prints as 0.0″.
            fitted != null && !state.movedSinceFit -> when (fitted.pinCount) {
                1 -> "1 pin: shift"
                2 -> "2 pins: exact fit"
                else -> "${pluralPins(fitted.pinCount)}: ${formatArcseconds(
                    fitted.residualArcsec ?: 0.0
                )} residual"
            }
            else -> "${pluralPins(state.pins.size)}: moved by hand since"
        }
    }

    /** Where the scale came from. */
    fun describeScaleSource(scale: PlateScale?): String? {
        if (scale == null) return null
        // The source key chooses the wording: "posting" and "rig" have their own sentences, and
        // any other value, unknown keys included, reads as fitted to the view.
        val valueText = FrameMetadataParser.formatNumber(scale.arcsecPerPx.roundThousandths()) +
            "″/px"
        val text = when (scale.source) {
            "posting" -> "$valueText, from the posting"
            "rig" ->
                "$valueText, the rig's native scale (no scale was given at posting)"
            else -> "$valueText, fitted to the view (no scale was given)"
        }
        return text
    }

    /** Said only when both the posting's difference and the rig's native
     *  scale are known. */
    fun describeNativeScale(scale: PlateScale?): String? {
        if (scale == null) return null
        // Either missing value ends the sentence before it starts, so callers get null unless the
        // mismatch and the rig scale are both set.
        val diff = scale.mismatchPercent ?: return null
        val native = scale.rigArcsecPerPx ?: return null
        return "The rig's native scale is " +
            "${FrameMetadataParser.formatNumber(native.roundThousandths())}″/px; the " +
            "posting's differs by ${Math.round(diff)}% (drizzle, binning or " +
            "resampling?)"
    }

    /** Where an option's seed comes from, as a full sentence. */
    fun describePlacementSource(source: String, targetName: String?): String =
        when (source) {
            "existing" -> "Where it is placed now"
            "linked" ->
                (targetName ?: "The target") + "'s center and rotation (crop assumed); " +
                    "its up may be 180° off (Refine also tries the half turn)"
            "master" ->
                "The project's master: its scale and rotation (a crop is left a shift)"
            "object" -> "The object named when it was posted"
            "hints" -> "The position given when it was posted"
            else -> "The center of the view"
        }

    /** What the current solve is fitted from. */
    fun describeFitState(state: GuidedPlacementModel): String =
        when {
            state.pins.isEmpty() -> "none"
            // Mirrors describePinState but with longer words. The fitted branch counts the fit's
            // pins, while the moved-by-hand branch counts the current pins, so the two numbers can
            // differ.
            state.fit != null && !state.movedSinceFit -> when (state.fit.pinCount) {
                1 -> "1: shift only (rotation and scale kept)"
                2 -> "2: shift, rotation and scale fixed exactly"
                else -> "${state.fit.pinCount}: least-squares fit"
            }
            else -> "${state.pins.size}: moved by hand since the fit (saved as by hand)"
        }

    fun describeFitQuality(fit: FitResult.Fitted?): String =
        when {
            // Fewer than two pins cannot fix scale or rotation, and a residual exists only from
            // the third pin on. Otherwise the residual prints to one decimal, so 1.234 reads
            // "1.2″".
            fit == null || fit.pinCount < 2 -> "pin two stars to fix the scale and rotation"
            fit.residualArcsec == null -> "add a 3rd pin to measure it"
            else -> formatArcseconds(fit.residualArcsec)
        }

    /** A failed Gaia fetch: pins fall back to the built-in stars. */
    fun describeGaiaFailure(status: String): String =
        "Gaia stars could not be fetched ($status): pins snap to the built-in stars only."

    fun describeGaiaStatus(offline: Boolean, status: String): String =
        if (offline && status == "offline") {
            "Offline: pins snap to the built-in stars only."
        } else {
            describeGaiaFailure(status)
        }

    fun describeGaiaCount(count: Int): String = "$count Gaia stars to snap to."

    /** What a snap matched: its own method's words — local stars report
     *  star counts, the survey fallback reports its correlation. */
    fun describeMatch(snap: SnapFit): String =
        if (snap.method == "stars") {
            // The score is read as a fraction, so 0.734 reads 73 %. Matched and detected counts
            // are shown only when both are present.
            val percent = Math.round(snap.score * 100)
            if (snap.matchedStars != null && snap.detectedStars != null) {
                "${snap.matchedStars} of ${snap.detectedStars} stars matched " +
                    "($percent %)"
            } else {
                "stars, $percent % matched"
            }
        } else {
            "survey ρ ${"%.2f".format(Locale.ROOT, snap.score)}"
        }

    fun describeSnap(snap: SnapFit): String {
        val source = if (snap.method == "stars") {
            "Snapped by matching Gaia stars"
        } else {
            "Snapped to the survey"
        }
        // A zero turn adds nothing; 180 adds ", turned 180°" before the closing period.
        val turn = if (snap.turnDeg == 0) {
            ""
        } else {
            ", turned ${snap.turnDeg}°"
        }
        val text = "$source: ${describeMatch(snap)}$turn. Save to keep it, or Revert."
        return text
    }

    /** A refine outcome's words, followed by why Gaia stars were not used
     *  when that is known (a stopped refine says nothing more). */
    fun describeResult(outcome: SnapOutcome, gaiaStatus: String?): String {
        var text = describeRefineResult(outcome)
        // A stopped refine gets no Gaia explanation even when a status is given.
        if (gaiaStatus != null && outcome !is SnapOutcome.Cancelled) {
            text = "$text ${describeGaiaUnused(gaiaStatus)}"
        }
        return text
    }

    fun describeGaiaUnused(status: String): String = "Gaia stars were not used: $status."

    fun describeTileFailure(loads: TileLoadState): String =
        if (loads.refused == 0) {
            val text = if (loads.offline > 0) {
                "the survey tiles did not load (offline)"
            } else {
                "the survey tiles did not load"
            }
            text
        } else {
            val failing = if (loads.fromFolder) {
                if (loads.refused == 1) {
                    "a survey tile could not be read"
                } else {
                    "${loads.refused} survey tiles could not be read"
                }
            } else {
                "the survey server refused " + pluralTiles(loads.refused)
            }
            // Offline tiles are added after the failure, so refused=2, offline=3 from a server
            // reads "the survey server refused 2 tiles, and 3 tiles more did not load (offline)".
            if (loads.offline > 0) {
                "$failing, and ${pluralTiles(loads.offline)} more did not load " +
                    "(offline)"
            } else {
                failing
            }
        }

    /** True when no tile was refused or unreadable. */
    private fun hasNoTilesLoaded(loads: TileLoadState): Boolean = loads.refused == 0

    private fun pluralTiles(count: Int): String =
        if (count == 1) "1 tile" else "$count tiles"

    private fun describeRefineResult(outcome: SnapOutcome): String =
        when (outcome) {
            is SnapOutcome.Snapped -> describeSnap(
                SnapFit(
                    outcome.method, outcome.score, outcome.turnDeg,
                    outcome.matchedStars, outcome.detectedStars
                )
            )
            is SnapOutcome.NoMatch -> {
                val loads = outcome.tilesNotLoaded
                if (loads != null) {
                    // The best-star clause follows the tail's punctuation: a fraction of 0.4 with
                    // 25 detected stars appends " (best star match 40 % of 25 stars)".
                    val best = outcome.bestStarFraction?.let {
                        " (best star match ${Math.round(it * 100)} % of " +
                            "${outcome.detectedStars} stars)"
                    }.orEmpty()
                    // With no tile refused or unreadable, refining again later can still help, so
                    // the sentence invites it.
                    val tail = if (hasNoTilesLoaded(loads)) {
                        ": Refine again once they load."
                    } else {
                        "."
                    }
                    "No star match here, and ${describeTileFailure(loads)}, so " +
                        "the survey was not tried$tail$best"
                } else {
                    // listOfNotNull drops the measures that were not taken; when both are absent,
                    // the trail is empty and no brackets are printed.
                    val parts = listOfNotNull(
                        outcome.bestStarFraction?.let {
                            "best star match ${Math.round(it * 100)} % of " +
                                "${outcome.detectedStars} stars"
                        },
                        outcome.bestRho?.let {
                            "best survey ρ ${"%.2f".format(Locale.ROOT, it)}"
                        },
                    )
                    val joined = parts.joinToString("; ")
                    val trail =
                        if (joined.isEmpty()) "" else " ($joined)"
                    val lead = when {
                        // The offline case must be tested before surveyMissing alone, or the plain
                        // no-coverage sentence would hide the offline cause.
                        outcome.surveyMissing && outcome.offline ->
                            " The survey could not be fetched (offline): try " +
                                "again online."
                        outcome.surveyMissing ->
                            " There is no survey coverage here to match against."
                        else -> ""
                    }
                    "No match near here: place it closer and try again.$trail$lead"
                }
            }
            is SnapOutcome.NoReference ->
                outcome.tilesNotLoaded?.let { loads ->
                    val tail = if (hasNoTilesLoaded(loads)) {
                        " Refine again once they load."
                    } else {
                        ""
                    }
                    "Refine had nothing to match against: ${describeTileFailure(loads)}." +
                        tail
                } ?: if (outcome.offline) {
                    "Offline: Refine needs Gaia stars or survey tiles for this " +
                        "field, and none could be fetched."
                } else {
                    "Refine has nothing to match against here: no Gaia stars and no survey coverage for this field."
                }
            is SnapOutcome.Unreadable ->
                "Refine could not read the image (${outcome.detail})."
            // Cancelled is matched as a single value, not by type, and its short sentence is the
            // one describeResult leaves without a Gaia reason.
            SnapOutcome.Cancelled -> "Refine was stopped."
        }

    fun describeNotSaved(reason: String): String = "Not saved: $reason"

    /**
     * Locale.ROOT keeps the dot decimal separator, so 2.05 prints as "2.0″" or "2.1″" by Java's
     * rounding of the double, never with a comma.
     */
    fun formatArcseconds(value: Double): String = "${"%.1f".format(Locale.ROOT, value)}″"

    private fun pluralPins(count: Int): String = if (count == 1) "1 pin" else "$count pins"

    /**
     * Math.round gives a whole number that is divided back by 1000.0 to a double, so 0.12345
     * becomes 123.45, then 123, then 0.123.
     */
    private fun Double.roundThousandths(): Double = Math.round(this * 1000.0) / 1000.0
}
