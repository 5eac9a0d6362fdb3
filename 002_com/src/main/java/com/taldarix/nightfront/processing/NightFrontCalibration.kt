package com.taldarix.nightfront.processing

import java.nio.file.Path

object NightFrontCalibration {

    /**
     * Is the master brighter than the light by more than the dead band? null = no
     * trustworthy verdict: either side's samples fell outside their stated range
     * (see [FrameLevels.isValid]).
     */
    fun isBrighterThan(master: FrameLevels, light: FrameLevels): Boolean? {
        if (!master.isValid || !light.isValid) return null
        // Dead band scaled to the light's spread (4.4478 normalized MADs), floored
        // at 16 ADU on the 16-bit scale.
        val margin = maxOf(4.4478 * light.normalizedMad, 0.00024414435034714275)
        // The comparison is strict. With a light MAD of 0.001 the margin is about 0.00445, so the
        // master must exceed the light's median by more than that.
        return master.normalizedMedian > light.normalizedMedian + margin
    }

    /** A master found brighter than a light it would calibrate. */
    data class Brighter(
        val kind: FrameKind,
        val master: Path,
        val light: Path,
        val masterMedianAdu: Int,
        val lightMedianAdu: Int,
        val lightLowAdu: Int,
    )

    /** Outcome of the tri-state measurement of one master against its lights. */
    sealed class Verdict {
        /** Measured and not brighter than the lights. */
        data object Fine : Verdict()

        /** Measured and brighter than the lights. */
        data class Refused(val brighter: Brighter) : Verdict()

        /** Measurement failed (no lights, unreadable, or outside its stated range).
         *  [masterUnjudged] marks a failure on the master's own side. */
        data class Unknown(val reason: String, val masterUnjudged: Boolean = false) : Verdict()
    }

    /**
     * Measure [master] against the first and last of [lights]. Lights that fail to
     * load or whose samples are outside their stated range are skipped; the brightest
     * remaining light decides.
     */
    fun judgeMaster(
        kind: FrameKind,
        master: Path,
        lights: List<Path>,
        loader: FrameLoader,
    ): Verdict {
        if (lights.isEmpty()) return Verdict.Unknown("no lights")
        val masterLevels = when (val r = loader.load(master)) {
            is LoadResult.Ok -> r.levels
            is LoadResult.Unreadable ->
                return Verdict.Unknown("${master.fileName}: ${r.reason}", masterUnjudged = true)
        }
        // Only the first and last lights are loaded, so cost stays at most two loads per master.
        // With a single light, distinct() leaves one entry and that light is loaded once.
        val loaded = listOf(lights.first(), lights.last()).distinct().take(2).map { it to loader.load(it) }
        val lightLevels = loaded.mapNotNull { (p, r) -> (r as? LoadResult.Ok)?.let { p to it.levels } }
        // The brightest valid light is the one compared, so a refusal means the master beats even
        // the brightest sampled light. Lights that fail to load or are out of range are dropped
        // here.
        val worst = lightLevels.filter { it.second.isValid }.maxByOrNull { it.second.normalizedMedian }
        if (worst == null) {
            // No judgeable light: report the first unreadable one, if any.
            val reason = loaded.firstNotNullOfOrNull { (p, r) ->
                (r as? LoadResult.Unreadable)?.let { "${p.fileName}: ${it.reason}" }
            } ?: "the lights' samples are outside their stated range"
            return Verdict.Unknown(reason)
        }
        val (light, lv) = worst
        // lv is already valid here, so a null can only come from the master's own levels. That is
        // why this failure sets masterUnjudged.
        val masterBrighter = isBrighterThan(masterLevels, lv)
            ?: return Verdict.Unknown(
                "${master.fileName}: its samples are outside its stated range",
                masterUnjudged = true,
            )
        if (!masterBrighter) return Verdict.Fine
        return Verdict.Refused(
            Brighter(
                kind, master, light,
                FrameLevels.toUint16(masterLevels.normalizedMedian),
                FrameLevels.toUint16(lv.normalizedMedian),
                // The light's darkest 0.5 %.
                FrameLevels.toUint16(lv.normalizedLow),
            )
        )
    }

    /** The master the stack would apply: the dark, else the bias. */
    private fun matchMaster(dark: Path?, bias: Path?): Pair<FrameKind, Path>? = when {
        // The dark wins whenever both are matched.
        dark != null -> FrameKind.DARK to dark
        bias != null -> FrameKind.BIAS to bias
        else -> null
    }

    /**
     * The group's association with a brighter auto-matched master removed and the
     * consequence recorded as a gap and notes. A refused dark lets the bias take its
     * turn; a pinned master is kept with a note.
     */
    fun matchMasters(association: Association, loader: FrameLoader): Association {
        var cur = association
        // At most two masters: the matched dark, then the bias it falls back to.
        repeat(2) {
            val dark = cur.dark?.master?.header?.path
            val bias = cur.bias?.master?.header?.path
            val chosen = matchMaster(dark, bias) ?: return cur
            val (kind, master) = chosen
            val verdict = judgeMaster(kind, master, cur.group.lights.map { it.path }, loader)
            // An unmeasurable master is kept. The note is added only if absent, so repeated calls
            // don't stack it.
            if (verdict is Verdict.Unknown && verdict.masterUnjudged) {
                // The master itself can't be measured: keep it and note why.
                val note = describeUnmeasured(master)
                return if (note in cur.notes) cur else cur.copy(notes = cur.notes + note)
            }
            // Fine, and any Unknown on the lights' side ("no lights", unreadable or out-of-range
            // lights), leave the association unchanged.
            val brighter = (verdict as? Verdict.Refused)?.brighter ?: return cur
            if (kind in cur.pinnedKinds) {
                // Chosen by hand: keep it, with a note.
                return cur.copy(notes = cur.notes + describeHandPicked(brighter))
            }
            val gap = MasterGap(kind, describeBrighter(brighter, cur.group.key), describeBrighterMaster(kind))
            cur = when (kind) {
                // With the dark gone and no bias, the group has no master at all, so a bias gap is
                // recorded as well. The note saying the dark carried the bias is rewritten, since
                // the bias now applies alone.
                FrameKind.DARK -> cur.copy(
                    dark = null,
                    gaps = cur.gaps + gap + (
                        if (cur.bias == null)
                            listOf(MasterGap(FrameKind.BIAS, "no master bias matched the lights"))
                        else emptyList()
                    ),
                    notes = cur.notes.map {
                        if (it == "bias not applied: the matched dark carries it (calibrateDark=false)")
                            "dark refused — bias-only calibration, dark current uncorrected"
                        else it
                    },
                )
                else -> cur.copy(
                    bias = null,
                    gaps = cur.gaps + gap,
                    notes = cur.notes.filterNot {
                        // With the bias gone too, neither bias-only note still holds.
                        it == "no dark matched — bias-only calibration, dark current uncorrected" ||
                            it == "dark refused — bias-only calibration, dark current uncorrected"
                    },
                )
            }
        }
        return cur
    }

    /** The lights of every group whose matched master was pinned by hand. */
    fun collectMasterPaths(associations: List<Association>): Set<Path> =
        associations
            .filter { association ->
                val kind = matchMaster(
                    association.dark?.master?.header?.path,
                    association.bias?.master?.header?.path,
                )?.first
                // Only the master that would actually be applied counts. A pinned bias is ignored
                // while a dark is matched.
                kind != null && kind in association.pinnedKinds
            }
            .flatMap { association -> association.group.lights.map { it.path } }
            .toSet()

    /**
     * The message refusing calibration when a matched master is brighter than the
     * lights it would calibrate (waived lights left out), or null when it can proceed.
     */
    fun refusalMessage(
        groups: List<CalibrationJob>,
        mode: LightCheckMode,
        loader: FrameLoader,
    ): String? = when (mode) {
        is LightCheckMode.Check -> {
            val waived = mode.waivedLights
            val refused = mutableListOf<Brighter>()
            // One judgement per master and light pair.
            val verdicts = mutableMapOf<Pair<Path, List<Path>>, Verdict>()
            for (group in groups) {
                val chosen = matchMaster(group.masterDark, group.masterBias) ?: continue
                val (kind, master) = chosen
                val lights = group.lights.filter { it !in waived }
                // A group whose lights are all waived has nothing to judge.
                if (lights.isEmpty()) continue
                // The key matches what judgeMaster reads: the master plus the first and last
                // non-waived lights. Groups sharing all three reuse one verdict instead of loading
                // the frames again.
                val key = master to listOf(lights.first(), lights.last())
                when (val verdict = verdicts.getOrPut(key) { judgeMaster(kind, master, lights, loader) }) {
                    is Verdict.Refused ->
                        if (refused.none { it.master == verdict.brighter.master }) refused += verdict.brighter
                    is Verdict.Unknown, Verdict.Fine -> Unit
                }
            }
            // Unknown and Fine never block calibration. Up to three masters are described; with
            // five refused, the message ends "(and 2 more.)".
            if (refused.isEmpty()) return null
            "Calibration refused: " +
                refused.take(3).joinToString(" ") { describeRefusedMaster(it) } +
                (if (refused.size > 3) " (and ${refused.size - 3} more.)" else "") +
                " Subtracting it would leave nearly every pixel below zero, and dividing by the flat" +
                " would then print the flat's dust and vignetting into every frame as dark shapes." +
                " It was most likely shot at a different camera offset: shoot a bias and darks at the" +
                " lights' gain, offset, readout mode and temperature — or, to use it anyway, choose it" +
                " by hand (Choose…) on the row."
        }
        LightCheckMode.CheckedByDispatcher -> null
    }

    private fun masterLabel(kind: FrameKind): String = "master " + kind.name.lowercase()

    private fun describeRefusedMaster(brighter: Brighter): String =
        masterLabel(brighter.kind).replaceFirstChar { it.uppercase() } + " " + brighter.master.fileName +
            " is brighter than the lights it would calibrate (median " + brighter.masterMedianAdu +
            " ADU against " + brighter.lightMedianAdu + " ADU in " + brighter.light.fileName + ")."

    fun describeBrighter(brighter: Brighter, key: LightGroupKey): String {
        // Without a known offset the parenthetical is left out.
        val offsetNote = key.offset?.let { " (the lights are at offset $it)" } ?: ""
        return "${masterLabel(brighter.kind)} ${brighter.master.fileName} is brighter than the lights it would " +
            "calibrate: median ${brighter.masterMedianAdu} ADU against the lights' ${brighter.lightMedianAdu} ADU " +
            "(their darkest 0.5 % at ${brighter.lightLowAdu}) — most likely shot at a different camera offset" +
            offsetNote + ". Shoot a bias and darks at the lights' gain, offset, readout mode and temperature."
    }

    fun describeBrighterMaster(kind: FrameKind): String =
        masterLabel(kind) + " brighter than the lights (offset?)"

    fun describeUnmeasured(master: Path): String =
        "Brightness not checked: ${master.fileName} is in a format NightFront can't measure."

    fun describeHandPicked(brighter: Brighter): String =
        "chosen by hand, though ${brighter.master.fileName} is brighter than the lights (median " +
            "${brighter.masterMedianAdu} ADU against ${brighter.lightMedianAdu} ADU) — likely a different camera offset"
}
