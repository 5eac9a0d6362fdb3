package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.CalibrationPlanner3
import com.taldarix.nightfront.processing.ImageGrouping
import com.taldarix.nightfront.processing.TransitAudit
import kotlin.ranges.coerceAtLeast

/**
 * Where one night's transit work stands, built from the FITS set
 * ([ImageGrouping.FitsSet]) and the audit ([TransitAudit.AuditReport]).
 */
data class TransitWork(
    private val fitsHasWork: Boolean,
    private val fitsBlocked: Boolean,
    private val fitsEmpty: Boolean,
    private val photometryOffered: Boolean,
    private val photometryBlocked: Boolean,
    private val lights: Int,
    val calibrated: Int,
    private val measured: Boolean,
    private val hasApRun: Boolean,
    private val apRefusal: String?,
    private val apInputsMissing: String?,
    private val curveOpen: Boolean,
    /** Whether comparison stars can be found for this transit. */
    val comparisonsFindable: Boolean,
) {
    /** Light frames not yet calibrated, while photometry is offered and nothing is measured. */
    fun pendingCalibrations(): Int = if (photometryOffered && !measured) {
        (lights - calibrated).coerceAtLeast(0)
    } else {
        // This is zero once anything is measured, and zero when there is no audit.
        0
    }

    /** Photometry is offered and not blocked. */
    fun isPhotometryAvailable(): Boolean = photometryOffered && !photometryBlocked

    /** Why photometry cannot run: the refusal, else the missing inputs. */
    val photometryRefusal: String?
        get() = apRefusal ?: apInputsMissing

    /** Photometry is offered, nothing refuses it and calibrated frames exist. */
    val isReadyToMeasure: Boolean
        get() = photometryOffered && photometryRefusal == null && calibrated > 0

    /** Calibrated frames exist but nothing is measured yet. */
    val isAwaitingPhotometry: Boolean
        get() = photometryOffered && calibrated > 0 && !measured

    /** A photometry run exists or the light curve is open. */
    val hasPhotometryWork: Boolean
        get() = hasApRun || curveOpen

    /** FITS work exists and nothing blocks it. */
    val hasFitsWork: Boolean
        get() = fitsHasWork && !fitsBlocked

    /** The next step in observing order, or null when there is none. */
    val nextStep: ObservingStep? get() = when {
        // Branch order is the observing order, and the first match wins: calibration, then
        // measuring, then comparisons, then the curve.
        isPhotometryAvailable() -> when {
            pendingCalibrations() > 0 -> ObservingStep.CALIBRATE
            isAwaitingPhotometry && isReadyToMeasure -> ObservingStep.PHOTOMETRY
            // This is reached only when something refuses measuring. If that is just missing
            // inputs, with no refusal of its own, and comparisons can be found, finding them comes
            // next.
            isAwaitingPhotometry && apRefusal == null && comparisonsFindable ->
                ObservingStep.FIND_COMPARISONS
            measured && !curveOpen && hasPhotometryWork -> ObservingStep.LIGHT_CURVE
            // Measured with the curve open ends the queue with null, even when FITS work remains.
            measured && curveOpen -> null
            else -> fitsSuggestion()
        }
        else -> fitsSuggestion()
    }

    /** MAKE_FITS when FITS work is open and the set is empty. */
    private fun fitsSuggestion(): ObservingStep? =
        ObservingStep.MAKE_FITS.takeIf { hasFitsWork && fitsEmpty }

    /** What the queue could not offer, said rather than hidden. */
    fun describeNotes(): List<String> = buildList {
        // A refusal is noted only while calibrated frames wait unmeasured; otherwise nothing is
        // added.
        if (isAwaitingPhotometry) photometryRefusal?.let { add("Photometry: $it") }
    }

    companion object {
        /**
         * Without an audit, photometry is not offered and lights, calibrated and measured read
         * zero or false. photometryAvailable becomes the refusal and comparisonFactory the missing
         * inputs. hasApRun needs non-empty run text.
         */
        fun create(
            fits: ImageGrouping.FitsSet,
            audit: TransitAudit.AuditReport?,
            photometryAvailable: String?,
            comparisonFactory: String?,
            curveOpen: Boolean,
            comparisonsFindable: Boolean,
        ) = TransitWork(
            fitsHasWork = fits.hasSteps(),
            fitsBlocked = fits.hasBlocked(),
            fitsEmpty = fits.status() == CalibrationPlanner3.Completeness.EMPTY,
            photometryOffered = audit != null,
            photometryBlocked = audit?.pressable() ?: false,
            lights = audit?.lights?.size ?: 0,
            calibrated = audit?.calibratedFiles() ?: 0,
            measured = audit?.let { PhotometryMessages.isFinished(it) } ?: false,
            hasApRun = !(audit?.stamp.isNullOrEmpty()),
            apRefusal = photometryAvailable,
            apInputsMissing = comparisonFactory,
            curveOpen = curveOpen,
            comparisonsFindable = comparisonsFindable,
        )
    }
}
