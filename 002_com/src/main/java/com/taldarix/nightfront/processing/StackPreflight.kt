package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Checks calibrated frames before stacking: refuses to run when a frame's channel
 * count contradicts the form the stack would read it as.
 *
 * Deliberately pure: it decides, it never writes.
 */
object StackPreflight {

    /**
     * Returns why this run cannot stack, or null when it can: a Siril build that
     * cannot read XISF is refused when any of [calibratedLights] is an .xisf file.
     */
    fun xisfRefusal(calibratedLights: List<Path>, sirilReadsXisf: Boolean): String? {
        // A Siril build that reads XISF accepts every frame, so the paths are not even scanned.
        if (sirilReadsXisf) return null
        val xisfCount = calibratedLights.count {
            // The match ignores case. A name with no dot gives an empty extension, and a path with
            // no file name counts as not XISF.
            it.fileName?.toString()?.substringAfterLast('.', "")?.equals("xisf", ignoreCase = true) == true
        }
        if (xisfCount == 0) return null
        return "This Siril build cannot read XISF and $xisfCount of ${calibratedLights.size} calibrated light(s) " +
            "are .xisf — they were calibrated by PixInsight. Install a libXISF-enabled Siril build " +
            "(siril-cli -f should list XISF), or re-calibrate this project with Siril. NightFront will not " +
            "convert them: that would write one .fit twin beside every light inside the project on the share, " +
            "roughly doubling it, permanently."
    }

    /**
     * - [Ok]: no frame contradicted its form. [warnings] names what could not be
     *   confirmed (an unreadable file, a frame stating no CFA pattern).
     * - [Refused]: a frame's channel count contradicts its form.
     */
    sealed class PreflightResult {
        data class Ok(val warnings: List<String>) : PreflightResult()
        data class Refused(val reason: String) : PreflightResult()
    }

    /**
     * Verify [plan]'s calibrated frames against [settings] (drizzle decides what a
     * frame is when [forms] has no entry for a block).
     *
     * @param channelCount returns a calibrated frame's channel count, or null when
     *   it could not be read.
     * @param forms frame forms keyed by the block's first sequence index.
     * @param declaredMono keyed by the block's first sequence index: true when the
     *   light was declared monochrome.
     */
    fun validateStack(
        plan: PlannedStack,
        settings: StackingSettings,
        channelCount: (Path) -> Int?,
        forms: Map<Int, Debayering>,
        declaredMono: Map<Int, Boolean>,
    ): PreflightResult {
        // Warnings build up across all blocks, but the first real contradiction returns Refused
        // and drops them.
        val warnings = mutableListOf<String>()

        for (block in plan.stackableBlocks) {
            val declaredMonoHere = declaredMono[block.fromIndex]
            // A block's explicit form wins over each frame's own bayer pattern and the drizzle
            // setting.
            val formHere = forms[block.fromIndex]
            // Only the block's first and last frames are read.
            for (frame in distinctFrames(block)) {
                val form = formHere
                    ?: DebayerModeResolver.resolveMode(frame.bayerPattern, settings.drizzle)
                // Only a debayered frame carries three channels; every other form expects one.
                val expected = if (form == Debayering.DEBAYERED) 3 else 1
                val actual = channelCount(frame.path)
                // An unreadable frame is warned about and skipped, so it never causes a refusal by
                // itself.
                if (actual == null) {
                    warnings += "could not read the channel count of ${frame.path.fileName} — " +
                        "this run cannot confirm that its calibrated lights are ${form.label}"
                    continue
                }
                // Fewer channels than expected is always refused. Extra channels are refused only
                // when the frame states a CFA pattern or the light was declared mono; a block
                // missing from declaredMono counts as not mono.
                if (actual != expected) {
                    // Extra channels on a frame stating no CFA pattern are only warned
                    // about, unless the light was declared monochrome.
                    if (
                        actual > expected &&
                        frame.bayerPattern.isNullOrBlank() &&
                        declaredMonoHere != true
                    ) {
                        warnings += "${frame.path.fileName} has $actual channels where a frame stating " +
                            "no CFA pattern implies $expected — most likely already demosaiced with its " +
                            "BAYERPAT dropped, which cannot be told apart from a mono frame here. " +
                            "Proceeding; if the stack looks wrong, check the drizzle setting rather than " +
                            "re-calibrating, which would reproduce this exactly."
                        continue
                    }
                    return PreflightResult.Refused(describeMismatch(frame, form, expected, actual, settings))
                }
            }
        }
        // Reached only when every checked frame matched or was merely warned about.
        return PreflightResult.Ok(warnings.toList())
    }

    // The block's first and last frames, without repeating a path.
    private fun distinctFrames(block: FilterBlock): List<FrameHeader> =
        listOfNotNull(block.frames.firstOrNull(), block.frames.lastOrNull())
            .distinctBy { it.path }

    /**
     * The when branches below are tried in order, and the generic advice is used only when neither
     * known cause fits.
     */
    private fun describeMismatch(
        frame: FrameHeader,
        form: Debayering,
        expected: Int,
        actual: Int,
        settings: StackingSettings,
    ): String {
        // A path with no file name falls back to the whole path.
        val name = frame.path.fileName?.toString() ?: frame.path.toString()
        val head = "$name is a $actual-channel frame where the pipeline needs $expected (${form.label})"
        val cause = when {
            // Asked to debayer, but still a single channel.
            form == Debayering.DEBAYERED && actual == 1 ->
                " — calibration was asked to debayer it and did not. Siril writes the mosaic " +
                    "frame anyway and exits 0 when demosaicing is refused, so it was recorded as " +
                    "debayered and will never be re-calibrated on its own. Delete this project's " +
                    "Calibrated\\ folder and calibrate it again."
            // Drizzle stacks the mosaic, so it needs undebayered lights.
            form == Debayering.UNDEBAYERED && settings.drizzle && actual > 1 ->
                " — the drizzle path stacks the CFA mosaic, so its lights must be calibrated " +
                    "undebayered. Turn drizzle off, or delete this project's Calibrated\\ folder " +
                    "and calibrate it again with drizzle on."
            else ->
                " — the calibrated frames are not in the form this stack would read them as. " +
                    "Delete this project's Calibrated\\ folder and calibrate it again."
        }
        return head + cause
    }
}
