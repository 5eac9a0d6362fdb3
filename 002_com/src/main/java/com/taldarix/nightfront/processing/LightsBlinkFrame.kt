package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One blinkable light: the original frame and, when one was matched, its calibrated copy.
 */
data class LightsBlinkFrame(
    val original: FrameHeader,
    val calibrated: Path?,
) {
    /** The path the blink actually renders: the calibrated copy when one was matched, else the original. */
    val effectivePath: Path get() = calibrated ?: original.path

    /** [original] pointed at the calibrated copy when one was matched, else [original] unchanged. */
    fun stripCalibration(): FrameHeader = if (calibrated == null) original else original.copy(path = calibrated)
}
