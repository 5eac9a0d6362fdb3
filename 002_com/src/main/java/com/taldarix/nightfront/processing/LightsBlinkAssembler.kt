package com.taldarix.nightfront.processing

import java.nio.file.Path

/** Assembles the frames a lights blink shows for one scope. */
object LightsBlinkAssembler {

    data class Result(
        /** The scope this result was built for. */
        private val scope: FrameStage,
        /** The blinkable frames. */
        val frames: List<LightsBlinkFrame>,
        /** Lights that were online-only placeholders the scan did not read. */
        val offlineLights: Int,
        /** Lights whose calibrated copy did not resolve. */
        private val notCalibrated: List<Path> = emptyList(),
        /** Lights whose calibrated file name is shared with another file. */
        private val ambiguous: List<Path> = emptyList(),
        /** Lights whose calibrated copy is an online-only placeholder. */
        private val onlineOnlyCopies: List<Path> = emptyList(),
        /** Lights whose calibrated copy was debayered to RGB during calibration. */
        private val debayered: List<Path> = emptyList(),
        /** Set when the calibrated folder could not be read. */
        val refusal: String? = null,
    ) {
        /** Number of lights left out of the blink, not counting [offlineLights]. */
        val totalFrameCount: Int get() = notCalibrated.size + ambiguous.size + onlineOnlyCopies.size + debayered.size

        /** Pre-phrased notice lines; an empty list means nothing to report. */
        val notices: List<String> get() = listOfNotNull(
            notCalibrated.takeIf { it.isNotEmpty() }?.let {
                "${it.size} light${if (it.size == 1) "" else "s"} ${if (it.size == 1) "has" else "have"} no calibrated copy yet and ${if (it.size == 1) "is" else "are"} left out — Calibrate first"
            },
            ambiguous.takeIf { it.isNotEmpty() }?.let {
                "${it.size} light${if (it.size == 1) "" else "s"} share${if (it.size == 1) "s" else ""} a calibrated file name with another file and ${if (it.size == 1) "is" else "are"} left out"
            },
            onlineOnlyCopies.takeIf { it.isNotEmpty() }?.let {
                "${it.size} calibrated cop${if (it.size == 1) "y is" else "ies are"} online-only and ${if (it.size == 1) "is" else "are"} left out — hydrate ${if (it.size == 1) "it" else "them"} (or use the NAS's network path) to blink ${if (it.size == 1) "it" else "them"}"
            },
            debayered.takeIf { it.isNotEmpty() }?.let {
                "${it.size} calibrated cop${if (it.size == 1) "y was" else "ies were"} debayered to RGB during calibration and cannot be previewed here — ${if (it.size == 1) "is" else "are"} left out (blink the originals instead)"
            },
            offlineLights.takeIf { it > 0 }?.let {
                "$it light${if (it == 1) "" else "s"} ${if (it == 1) "is" else "are"} online-only placeholder${if (it == 1) "" else "s"} the scan did not read and ${if (it == 1) "is" else "are"} not listed in either scope"
            },
        )
    }

    /**
     * Sorts [frames] into blinkable frames and the lists of lights left out. The Inbox scope is refused;
     * the Originals scope blinks every frame as it is.
     */
    fun build(
        scope: FrameStage,
        frames: List<FrameHeader>,
        offlineLights: Int,
        loadCalibrated: () -> Map<String, List<Path>>?,
        notesFor: (Path) -> List<String>,
        isOnlineOnly: (Path) -> Boolean,
        formOf: (Path) -> Debayering,
    ): Result {
        require(scope != FrameStage.INBOX) { "The Inbox blink assembles nothing — its frames are the Inbox scan" }
        if (scope == FrameStage.ORIGINALS) {
            return Result(scope, frames.map { LightsBlinkFrame(original = it, calibrated = null) }, offlineLights)
        }
        // An unreadable calibrated folder yields no frames and a single refusal line.
        val calibrated = loadCalibrated() ?: return Result(
            scope, emptyList(), offlineLights,
            refusal = "the calibrated folder could not be read, so there is nothing to blink yet — check the share and rescan",
        )
        val join = StagingMover.classifyJoins(frames.map { it.path }, calibrated, notesFor)
        val byPath = frames.associateBy { it.path }
        // Each joined light goes to exactly one list: online-only copy, debayered copy, or blinkable.
        val trusted = ArrayList<LightsBlinkFrame>()
        val onlineOnly = ArrayList<Path>()
        val debayered = ArrayList<Path>()
        for ((raw, copy) in join.single) when {
            isOnlineOnly(copy) -> onlineOnly.add(raw)
            formOf(raw) == Debayering.DEBAYERED -> debayered.add(raw)
            else -> trusted.add(LightsBlinkFrame(original = byPath.getValue(raw), calibrated = copy))
        }
        return Result(
            scope = scope,
            frames = trusted,
            offlineLights = offlineLights,
            notCalibrated = join.notCalibrated,
            ambiguous = join.ambiguous,
            onlineOnlyCopies = onlineOnly,
            debayered = debayered,
        )
    }
}
