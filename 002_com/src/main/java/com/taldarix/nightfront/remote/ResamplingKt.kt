package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.ModeResolver
import java.time.Duration

/**
 * Integer-resampling preflight: why this request's integer resampling can't run as
 * configured; null means fine to run.
 */
fun CalibrateRequest.describeProblem(): String? = resamplingProblem(integerResample, engine, photometry)

internal fun resamplingProblem(
    integerResample: Int,
    engine: CalibrationTool,
    photometry: Boolean,
): String? = when {
    // The validity check comes first, so an unknown value is reported even when photometry is on.
    !ModeResolver.isValidMode(integerResample) -> "Integer resampling $integerResample is not one of " +
        "${ModeResolver.validModes.joinToString()}."
    // A value of 1 means no resampling, so photometry and the engine do not matter.
    integerResample == 1 -> null
    photometry -> "Calibrate for photometry keeps native resolution; Integer resampling must be 1."
    !ModeResolver.isPixInsight(engine) -> "${engine.label} cannot resample calibrated lights; Integer resampling " +
        "($integerResample) needs PixInsight. Set Integer resampling to 1 on Processing › Image " +
        "Calibration, or calibrate with PixInsight."
    else -> null
}

/** How long to wait for results: five minutes plus one minute per frame. */
internal fun waitTimeout(frameCount: Int): Duration {
    // For example, 20 frames wait 25 minutes, and zero frames still wait 5.
    return Duration.ofMinutes(5L + frameCount)
}
