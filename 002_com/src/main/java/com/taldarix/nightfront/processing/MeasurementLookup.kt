/*
 * Finds a frame's measurement in a run by path and strips non-finite readings from a measurement.
 * Both paths are compared in a normalized form, and null is returned when nothing matches.
 */
package com.taldarix.nightfront.processing

/** Both sides are normalized so separators, trailing slashes and letter case cannot disagree. */
fun findMeasurement(result: MeasurementRunResult, path: String): FrameMeasurement? {
    val wanted = normalizePath(path)
    // When several frames normalize to the same path, the first one in list order wins.
    return result.frames.firstOrNull { normalizePath(it.path) == wanted }
}

/**
 * For example, "C:\Data\F1.FIT\" becomes "c:/data/f1.fit".
 */
private fun normalizePath(value: String): String =
    value.replace('\\', '/').trimEnd('/').lowercase()

/** Copies [measurement] with every infinite or NaN reading turned into null. */
fun normalizeMeasurement(measurement: FrameMeasurement): FrameMeasurement = measurement.copy(
    fwhm = finiteOrNull(measurement.fwhm),
    eccentricity = finiteOrNull(measurement.eccentricity),
    psfSignalWeight = finiteOrNull(measurement.psfSignalWeight),
    snr = finiteOrNull(measurement.snr),
    median = finiteOrNull(measurement.median),
    mad = finiteOrNull(measurement.mad),
    noise = finiteOrNull(measurement.noise),
    mStar = finiteOrNull(measurement.mStar),
    psfSnr = finiteOrNull(measurement.psfSnr),
    rowBanding = finiteOrNull(measurement.rowBanding),
    columnBanding = finiteOrNull(measurement.columnBanding),
    cloudExtinction = finiteOrNull(measurement.cloudExtinction),
    fwhmTilt = finiteOrNull(measurement.fwhmTilt),
    elongationCoherence = finiteOrNull(measurement.elongationCoherence)
)

/**
 * Null input stays null, and infinities and NaN also become null.
 */
private fun finiteOrNull(value: Double?): Double? =
    value?.takeIf { it.isFinite() }
