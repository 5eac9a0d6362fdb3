/*
 * Light frames are sorted by observation time and path, then bucketed by normalized acquisition
 * keys: filter, gain, offset, readout mode, temperature, exposure, binning and, optionally, a
 * rotation cluster. For each bucket, every bias, dark and flat candidate is compared key by key
 * into a Fits, Unknown or Wrong verdict. Fitting bias and dark masters are ranked by location, by
 * whether the output tool refuses their format, by date, by format and by path, while each light
 * is given the flat nearest to it in time. When nothing fits, describeMissing turns the verdicts
 * into a MasterGap that explains the closest miss. planAll drives the whole path: groupLights,
 * then planGroup for each group.
 */
package com.taldarix.nightfront.processing

import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlin.math.abs

/**
 * Groups light frames by their calibration keys and matches candidate masters
 * against each group. Where matching fails, the reason is reported as notes or
 * failures rather than decided silently.
 */
object CalibrationMatcher {

    /** Keys for which a rig default can stand in when a master does not record them. */
    private val ignoredKeys = setOf("offset", "readout mode")

    // ------------------------------------------------------------------
    // Grouping
    // ------------------------------------------------------------------

    fun groupLights(lights: List<FrameHeader>, checkRotation: Boolean): List<LightGroup> {
        // Undated frames sort as EPOCH, so they come first, and path breaks ties. This fixed order
        // makes the grouping repeatable and decides which frame's angle opens each rotation
        // cluster.
        val ordered =
            lights.sortedWith(
                compareBy<FrameHeader> { it.dateObs ?: Instant.EPOCH }.thenBy { it.path.toString() },
            )
        // Holds the angles that opened a cluster, in the order they were first seen, and lives
        // only for one call. Clustering follows the sorted order: if FrameMath.isNear treats 90.0
        // and 90.4 as near, a frame at 90.4 seen after one at 90.0 is keyed at 90.0.
        val persistentRotations = mutableListOf<Double>()
        // Frames whose keys are equal share a bucket. mutableMapOf keeps insertion order, so
        // groups come out in the order of their earliest frame in the sorted list.
        val buckets = mutableMapOf<LightGroupKey, MutableList<FrameHeader>>()
        for (frame in ordered) {
            val preview =
                LightGroupKey(
                    filter = FrameMath.normalizeKey(frame.filter),
                    gain = frame.gain,
                    offset = frame.offset,
                    readoutModeName = FrameMath.normalizeLabel(frame.readoutModeName),
                    tempC = FrameMath.roundedExposure(frame),
                    exposureSec = FrameMath.roundToThousandth(frame.exposureSec),
                    binning = FrameMath.dimensionString(frame),
                    rotationClusterDeg =
                        // Rotations close to an earlier one share that earlier value.
                        if (checkRotation && frame.rotatorDeg != null) {
                            // The first stored cluster near this angle wins. Otherwise the frame's
                            // own angle becomes a new cluster value and is recorded for later
                            // frames.
                            persistentRotations.firstOrNull { FrameMath.isNear(it, frame.rotatorDeg) }
                                ?: frame.rotatorDeg.also { persistentRotations.add(it) }
                        } else {
                            // With rotation checking off, or when the frame records no angle, the
                            // key carries null, so those frames group together whatever their
                            // angle.
                            null
                        },
                )
            // Creates the bucket on first sight of a key and appends the frame in sorted order.
            buckets.getOrPut(preview) { mutableListOf() }.add(frame)
        }
        return buckets.map { LightGroup(it.key, it.value) }
    }

    // ------------------------------------------------------------------
    // Matching
    // ------------------------------------------------------------------

    fun matchBias(w: LightGroupKey, es: ResolvedMaster): MasterMatch {
        // Bias masters are compared on gain, offset, readout mode, binning and temperature only.
        // Exposure and filter are not checked.
        val notes = mutableListOf<String>()
        val checks = mutableListOf<KeyCheck>()
        checks.add(describeDifference("gain", w.gain, es.gain))
        checks.add(describeDifference("offset", w.offset, es.offset))
        checks.add(readoutCheck(w.readoutModeName, es.readoutModeName, notes))
        checks.add(describeDifference("binning", w.binning, es.binning))
        checks.add(describeDifference("temperature", w.tempC, es.tempC))
        return classify(es, checks, notes)
    }

    /**
     * Checks the same keys as matchBias plus exposure.
     */
    fun matchDark(w: LightGroupKey, es: ResolvedMaster): MasterMatch {
        val notes = mutableListOf<String>()
        val checks = mutableListOf<KeyCheck>()
        checks.add(describeDifference("gain", w.gain, es.gain))
        checks.add(describeDifference("offset", w.offset, es.offset))
        checks.add(readoutCheck(w.readoutModeName, es.readoutModeName, notes))
        checks.add(describeDifference("binning", w.binning, es.binning))
        checks.add(describeDifference("temperature", w.tempC, es.tempC))
        checks.add(describeDifference("exposure", w.exposureSec, es.exposureSec))
        return classify(es, checks, notes)
    }

    /**
     * Flats are checked on filter and, optionally, rotation instead of temperature and exposure.
     * lightNight only feeds the stale-flat note; planGroup passes null, so that note then comes
     * from planGroup instead.
     */
    fun matchFlat(w: LightGroupKey, es: ResolvedMaster, lightNight: Instant?, checkRot: Boolean): MasterMatch {
        val notes = mutableListOf<String>()
        val checks = mutableListOf<KeyCheck>()
        checks.add(describeDifference("gain", w.gain, es.gain))
        checks.add(describeDifference("offset", w.offset, es.offset))
        checks.add(readoutCheck(w.readoutModeName, es.readoutModeName, notes))
        checks.add(describeDifference("binning", w.binning, es.binning))
        checks.add(describeDifference("filter", w.filter, es.filter))
        val lr = w.rotationClusterDeg
        val fr = es.rotatorDeg
        // Rotation is compared only when enabled and at least one side has an angle. If both are
        // null the key is skipped entirely, and if one side is missing it becomes Unknown naming
        // the silent side.
        if (checkRot && (lr != null || fr != null)) {
            when {
                lr == null -> checks.add(KeyCheck.Unknown("rotation", "light"))
                fr == null -> checks.add(KeyCheck.Unknown("rotation", "master"))
                !FrameMath.isNear(lr, fr) ->
                    checks.add(
                        if (FrameMath.isOpposite(lr, fr)) {
                            KeyCheck.Mismatch(
                                "rotation",
                                "${"%.1f".format(lr)}°",
                                "${"%.1f".format(fr)}° (180° apart — a NINA half-range rotator wrap? use Override)",
                            )
                        } else {
                            KeyCheck.Mismatch("rotation", "${"%.1f".format(lr)}°", "${"%.1f".format(fr)}°")
                        },
                    )
            }
        }
        val flatDate = es.header.dateObs
        if (lightNight != null && flatDate != null) {
            // toDays truncates, so a gap of 30 days and 23 hours counts as 30 and is not stale,
            // while 31 full days is.
            val days = Duration.between(flatDate, lightNight).abs().toDays()
            if (days > 30) {
                notes.add("stale flat ($days days from the lights)")
            }
        }
        return classify(es, checks, notes)
    }

    /** Folds the per-key checks into the verdict: mismatches win, then unknowns,
     *  then a full fit carrying any notes. */
    private fun classify(
        es: ResolvedMaster,
        checks: MutableList<KeyCheck>,
        notes: MutableList<String>,
    ): MasterMatch {
        // Notes survive only on Fits. A master with one Mismatch and one Unknown is Wrong, and its
        // unknowns are dropped from the verdict.
        val mismatches = checks.filterIsInstance<KeyCheck.Mismatch>()
        val unknowns = checks.filterIsInstance<KeyCheck.Unknown>()
        return when {
            mismatches.isNotEmpty() -> MasterMatch.Wrong(es, mismatches)
            unknowns.isNotEmpty() -> MasterMatch.Unknown(es, unknowns)
            else -> MasterMatch.Fits(es, notes)
        }
    }

    /**
     * The readout mode can never produce Unknown. When both sides record it, the values are
     * compared; when only one does, a note is added and the check counts as Match; when neither
     * does, it is a silent Match.
     */
    private fun readoutCheck(light: String?, master: String?, notes: MutableList<String>): KeyCheck =
        if (light != null && master != null) {
            describeDifference("readout mode", light, master)
        } else {
            if (light != master) {
                // Here exactly one side is null, so the side named is the one that does not record
                // it.
                notes.add("readout mode unverified (${if (light == null) "light" else "master"} does not record it)")
            }
            KeyCheck.Match
        }

    // ------------------------------------------------------------------
    // Ranking and choice
    // ------------------------------------------------------------------

    fun locationRank(location: FileLocation): Int =
        when (location) {
            // A lower rank is preferred. PROJECT_LOCAL and EXTERNAL tie at 2, so later comparator
            // keys decide between them.
            FileLocation.LIBRARY -> 0
            FileLocation.PROJECT_COPY -> 1
            FileLocation.PROJECT_LOCAL -> 2
            FileLocation.EXTERNAL -> 2
        }

    /** Format rank against XISF output: 0 for an XISF master, else 1. */
    fun rankXisf(es: ResolvedMaster): Int = formatRank(es, FrameType.XISF)

    /**
     * Orders candidates by location, then formats the output can't take last,
     * then newest first, then the output's own format, then path.
     */
    fun comparatorFor(format: FrameType): Comparator<ResolvedMaster> =
        compareBy<ResolvedMaster> { locationRank(it.location) }
            .thenBy { refusedRank(it, format) }
            .thenByDescending { it.header.dateObs ?: Instant.EPOCH }
            .thenBy { formatRank(it, format) }
            .thenBy { it.header.path.toString() }

    /** 0 when [es] is already in [format], else 1. */
    fun formatRank(es: ResolvedMaster, format: FrameType): Int =
        if (FrameType.fromPath(es.header.path) == format) 0 else 1

    /** 1 when the output [format] refuses [es]'s format as a master, else 0. */
    fun refusedRank(es: ResolvedMaster, format: FrameType): Int =
        if (CalibrationTool.findByMasterFormat(format).refusedMasterFormats.contains(FrameType.fromPath(es.header.path))) 1 else 0

    /** The best-ranked candidate, or null when there is none. */
    fun bestCandidate(candidates: List<ResolvedMaster>, format: FrameType): ResolvedMaster? =
        candidates.minWithOrNull(comparatorFor(format))

    /**
     * Returns null for library masters, so only non-library origins add a note to the choice.
     */
    private fun locationNote(es: ResolvedMaster): String? =
        when (es.location) {
            FileLocation.LIBRARY -> null
            FileLocation.PROJECT_COPY ->
                "NightFront's copy in the project's Calibration\\ (the library no longer has it)"
            FileLocation.PROJECT_LOCAL -> "project-local master, not from the rig library"
            FileLocation.EXTERNAL -> "master from an added folder, not from the rig library"
        }

    /** Picks the best fitting master and notes why, including newer masters the output can't use. */
    private fun chooseMaster(fits: List<MasterMatch.Fits>, format: FrameType): MasterChoice? {
        val comparator = comparatorFor(format)
        // Returns null when nothing fits. minWithOrNull keeps the first of fully equal elements,
        // so list order settles exact ties.
        val best = fits.minWithOrNull(compareBy(comparator) { it.master }) ?: return null
        val notes = best.notes.toMutableList()
        locationNote(best.master)?.let { notes.add(it) }
        // The comparator puts refused formats after usable ones at the same location rank. For two
        // library fits, an older usable master therefore beats a newer refused one, and that newer
        // one is named in the note.
        if (fits.size > 1) {
            // An undated chosen master counts as EPOCH, so any dated refused master at the same
            // rank counts as newer; undated ones never do.
            val chosenDate = best.master.header.dateObs ?: Instant.EPOCH
            val newerRefused =
                fits.map { it.master }.filter {
                    locationRank(it.location) == locationRank(best.master.location) &&
                        refusedRank(it, format) == 1 &&
                        (it.header.dateObs ?: Instant.EPOCH) > chosenDate
                }
            notes.add(
                if (newerRefused.isEmpty()) {
                    "${fits.size} candidates matched; newest chosen"
                } else {
                    // Looks up the tool for the output format only to use its label in the note.
                    val engine = CalibrationTool.findByMasterFormat(format)
                    "${fits.size} candidates matched; newest usable chosen — ${engine.label}" +
                        " cannot calibrate with the newer FITS master${if (newerRefused.size > 1) "s" else ""} " +
                        newerRefused.joinToString(", ") { fileNameOf(it) }
                },
            )
        }
        // The notes are a fresh list copied from the verdict, so adding to them leaves the Fits
        // unchanged.
        return MasterChoice(best.master, notes)
    }

    /** The flat closest in time to [lightDate], ties broken by the ranking. */
    private fun nearestFlat(flats: List<MasterMatch.Fits>, lightDate: Instant?, format: FrameType): MasterMatch.Fits {
        // minWith throws on an empty list, so callers must pass at least one flat; planGroup
        // returns early when none fit.
        val ranking = comparatorFor(format)
        return flats.minWith(
            compareBy<MasterMatch.Fits> { fit ->
                val flatDate = fit.frameDate()
                if (lightDate != null && flatDate != null) {
                    // The primary key is the absolute gap in seconds. When either date is missing
                    // every flat scores Long.MAX_VALUE, so the ranking alone decides, putting
                    // newer flats first within the same location and refusal rank.
                    Duration.between(flatDate, lightDate).abs().seconds
                } else {
                    Long.MAX_VALUE
                }
            }.then(compareBy(ranking) { it.master }),
        )
    }

    /**
     * A null date here sends the flat to the MAX_VALUE tie in nearestFlat.
     */
    private fun MasterMatch.Fits.frameDate(): Instant? = master.header.dateObs

    /** Formats a temperature with a true minus sign. */
    fun celsius(t: Int): String = "${if (t < 0) "−" else ""}${abs(t)} °C"

    /** Explains why no master of [frameType] fits the group. */
    private fun describeMissing(
        frameType: FrameKind,
        w: LightGroupKey,
        verdicts: List<MasterMatch>,
        candidateCount: Int,
    ): MasterGap {
        // Gives the lowercase enum name, for example DARK becomes "dark", and it is used in every
        // message.
        val kind = frameType.name.lowercase(Locale.ROOT)
        // With no candidates of this type at all, the gap is reported without looking at verdicts.
        if (candidateCount == 0) {
            return MasterGap(frameType, "no master $kind in the library or the project", "no master $kind")
        }
        val lightTemp = w.tempC
        // The temperature pre-check applies only to bias and dark, and only when the lights record
        // a temperature.
        if (frameType != FrameKind.FLAT && lightTemp != null) {
            val masters =
                verdicts.map {
                    when (it) {
                        is MasterMatch.Fits -> it.master
                        is MasterMatch.Unknown -> it.master
                        is MasterMatch.Wrong -> it.master
                    }
                }
            // Runs only when no candidate, whatever its other keys, has exactly the light's
            // temperature.
            if (masters.none { it.tempC == lightTemp }) {
                val wanted = celsius(lightTemp)
                // The nearest value is by absolute difference, with ties going to the lower value:
                // for lights at −10, masters at −5 and −15 are both 5 away, so −15 is reported.
                val nearest =
                    masters.mapNotNull { it.tempC }
                        .minWithOrNull(compareBy<Int> { abs(it - lightTemp) }.thenBy { it })
                val untagged = masters.count { it.tempC == null }
                val detail =
                    "no master $kind at $wanted" +
                        (nearest?.let { "; nearest ${celsius(it)}" } ?: "") +
                        if (untagged > 0) {
                            " ($untagged master${if (untagged == 1) " records" else "s record"} no temperature)"
                        } else {
                            ""
                        }
                return MasterGap(frameType, detail, "no master $kind at $wanted")
            }
        }
        // Past this point at least one master sits at the light's temperature, or the temperature
        // check was skipped.
        val wrong = verdicts.filterIsInstance<MasterMatch.Wrong>()
        val wrongAtTemp =
            if (frameType != FrameKind.FLAT && lightTemp != null) {
                wrong.filter { it.master.tempC == lightTemp }
            } else {
                emptyList()
            }
        val unknown = verdicts.filterIsInstance<MasterMatch.Unknown>()
        // A master at the right temperature that differs elsewhere outranks one that can't tell its temperature.
        val gapsToReport =
            if (wrongAtTemp.isEmpty()) {
                unknown
            } else {
                // Unknowns that lack only other keys are still reported ahead of wrong masters.
                unknown.filter { u -> u.gaps.none { it.key == "temperature" } }
            }
        if (gapsToReport.isNotEmpty()) {
            // The fewest gaps marks the closest candidate, and minBy keeps the first of equals.
            val closest = gapsToReport.minBy { it.gaps.size }
            val gapText = closest.gaps.joinToString(", ") { describeUnknown(it) }
            val masterGaps = closest.gaps.filter { it.silentSide == "master" }
            val advice =
                when {
                    masterGaps.isEmpty() -> null
                    // The lighter advice applies only when every master-side gap is offset or
                    // readout mode, since those can fall back to a rig default.
                    masterGaps.all { it.key in ignoredKeys } -> "annotate the master or set a rig default"
                    else -> "annotate the master"
                }
            // Gaps on the master side are summarized first; only when there are none do the
            // lights' gaps become the summary.
            val summary =
                if (masterGaps.isNotEmpty()) {
                    "master $kind records no " + masterGaps.joinToString(", ") { it.key }
                } else {
                    "lights record no " + closest.gaps.joinToString(", ") { it.key }
                }
            return MasterGap(
                frameType,
                "${closest.master.header.path.fileName}: $gapText" + (advice?.let { " — $it" } ?: ""),
                summary,
            )
        }
        // Wrong masters at the light's temperature are preferred; otherwise every wrong master is
        // considered.
        val pool = wrongAtTemp.ifEmpty { wrong }
        // If no Wrong verdict is left, the gap is built with the detail text only.
        val closestWrong =
            pool.minByOrNull { it.mismatches.size }
                ?: return MasterGap(frameType, "no matching master $kind")
        // Only the first mismatch, in check order with gain first, is spelled out. The rest are
        // counted, so three mismatches end in "(+2 more)".
        val first = closestWrong.mismatches.first()
        return MasterGap(
            frameType,
            "nearest $kind ${closestWrong.master.header.path.fileName} differs on ${first.key}: light " +
                "${first.lightValue}, master ${first.masterValue}" + describeAngle(closestWrong.master, first.key) +
                if (closestWrong.mismatches.size > 1) " (+${closestWrong.mismatches.size - 1} more)" else "",
        )
    }

    /**
     * Adds the suffix when the master's value for this key was taken from SUB_NAMES, whatever the
     * key is.
     */
    private fun describeAngle(es: ResolvedMaster, key: String): String =
        if (es.sources[key] == HeaderGroup.SUB_NAMES) " (read from the subs' names)" else ""

    /**
     * silentSide is "light" or "master", as set in matchFlat.
     */
    private fun describeUnknown(u: KeyCheck.Unknown): String = "${u.key} unknown on the ${u.silentSide}"

    private fun fileNameOf(es: ResolvedMaster): String = es.header.path.fileName.toString()

    /**
     * Re-runs the matching for a master picked by hand. Flats are checked without rotation or a
     * stale date, and any other frame kind gives null.
     */
    fun describeChoice(frameType: FrameKind, w: LightGroupKey, es: ResolvedMaster): String? {
        val verdict =
            when (frameType) {
                FrameKind.BIAS -> matchBias(w, es)
                FrameKind.DARK -> matchDark(w, es)
                FrameKind.FLAT -> matchFlat(w, es, null, checkRot = false)
                else -> return null
            }
        // Fits and Unknown both give null, so only a definite mismatch produces a warning.
        val wrong = verdict as? MasterMatch.Wrong ?: return null
        return "chosen by hand, though it differs from the lights on " +
            wrong.mismatches.joinToString("; ") { describeMismatch(es, it) }
    }

    private fun describeMismatch(es: ResolvedMaster, m: KeyCheck.Mismatch): String =
        "${m.key} (light ${m.lightValue}, master ${m.masterValue}" +
            (if (es.sources[m.key] == HeaderGroup.SUB_NAMES) ", read from the subs' names" else "") +
            ")"

    // ------------------------------------------------------------------
    // Planning
    // ------------------------------------------------------------------

    /** Chooses bias, dark and flat masters for one group; one result per chosen flat. */
    fun planGroup(
        group: LightGroup,
        candidates: List<ResolvedMaster>,
        checkRotation: Boolean = true,
        format: FrameType = FrameType.XISF,
    ): List<Association> {
        // Every candidate is classified by its own frame type, so a list mixing bias, dark and
        // flat masters can be passed in.
        val w = group.key
        val notes = mutableListOf<String>()
        val failures = mutableListOf<MasterGap>()
        val biasVerdicts = candidates.filter { it.frameType == FrameKind.BIAS }.map { matchBias(w, it) }
        val darkVerdicts = candidates.filter { it.frameType == FrameKind.DARK }.map { matchDark(w, it) }
        val flatVerdicts =
            candidates.filter { it.frameType == FrameKind.FLAT }.map { matchFlat(w, it, null, checkRotation) }
        val bias = chooseMaster(biasVerdicts.filterIsInstance<MasterMatch.Fits>(), format)
        val dark = chooseMaster(darkVerdicts.filterIsInstance<MasterMatch.Fits>(), format)
        when {
            // The bias is still returned in each Association even when this note says it is not
            // applied.
            dark != null && bias != null ->
                notes.add("bias not applied: the matched dark carries it (calibrateDark=false)")
            // A dark alone is enough and adds no note.
            dark != null -> {}
            bias != null -> notes.add("no dark matched — bias-only calibration, dark current uncorrected")
            else -> {
                // Failures are raised only when neither a dark nor a bias fits, and both gaps are
                // reported.
                failures.add(
                    describeMissing(FrameKind.DARK, w, darkVerdicts, candidates.count { it.frameType == FrameKind.DARK }),
                )
                failures.add(
                    describeMissing(FrameKind.BIAS, w, biasVerdicts, candidates.count { it.frameType == FrameKind.BIAS }),
                )
            }
        }
        val flatFits = flatVerdicts.filterIsInstance<MasterMatch.Fits>()
        // Without a fitting flat, the whole group becomes a single Association with a null flat.
        if (flatFits.isEmpty()) {
            failures.add(
                describeMissing(FrameKind.FLAT, w, flatVerdicts, candidates.count { it.frameType == FrameKind.FLAT }),
            )
            return listOf(Association(group, bias, dark, null, failures, notes))
        }
        // Each light is keyed by its nearest flat, so one group can split into several
        // Associations; Fits equality decides which lights share a flat.
        val byFlat = group.lights.groupBy { nearestFlat(flatFits, it.dateObs, format) }
        return byFlat.entries
            .sortedBy { entry -> entry.value.mapNotNull { it.dateObs }.minOrNull() ?: Instant.MAX }
            .map { (flat, frames) ->
                val flatNotes = flat.notes.toMutableList()
                locationNote(flat.master)?.let { flatNotes.add(it) }
                if (flatFits.size > 1) {
                    // Counts every fitting flat, not just those used by this entry.
                    flatNotes.add("${flatFits.size} flats fit; the nearest by date chosen")
                }
                if (frames.any { it.dateObs == null }) {
                    flatNotes.add("light(s) without DATE-OBS took the newest flat")
                }
                val flatDate = flat.master.header.dateObs
                val staleDays =
                    if (flatDate == null) {
                        null
                    } else {
                        // Staleness is the widest gap to any dated light. For a flat at day 0 and
                        // lights at days 10 and 40 it is 40, which is stale.
                        frames.mapNotNull { it.dateObs }
                            .maxOfOrNull { Duration.between(flatDate, it).abs().toDays() }
                    }
                if (staleDays != null && staleDays > 30L) {
                    flatNotes.add("stale flat ($staleDays days from the lights)")
                }
                // The same bias, dark, notes and failures objects go into every Association built
                // from this group.
                Association(
                    group.copy(lights = frames),
                    bias,
                    dark,
                    MasterChoice(flat.master, flatNotes),
                    failures,
                    notes,
                )
            }
    }

    /**
     * Groups the lights, then plans each group against the same candidate list and flattens the
     * results.
     */
    fun planAll(
        lights: List<FrameHeader>,
        candidates: List<ResolvedMaster>,
        checkRotation: Boolean,
        format: FrameType,
    ): List<Association> =
        groupLights(lights, checkRotation).flatMap { planGroup(it, candidates, checkRotation, format) }

    /**
     * A plain concatenation that keeps duplicates. Entries from first come earlier, which only
     * matters for exact ranking ties.
     */
    fun combineCandidates(first: List<ResolvedMaster>, second: List<ResolvedMaster>): List<ResolvedMaster> =
        first + second

    /** The verdict of comparing one candidate master with a group's keys. */
    sealed class MasterMatch {
        /**
         * The master fits on every checked key; notes carry readout and staleness remarks.
         */
        data class Fits(val master: ResolvedMaster, val notes: List<String>) : MasterMatch()

        /**
         * No key mismatches, but at least one side does not record some key.
         */
        data class Unknown(val master: ResolvedMaster, val gaps: List<KeyCheck.Unknown>) : MasterMatch()

        /**
         * At least one key differs; any unknown keys are not kept.
         */
        data class Wrong(val master: ResolvedMaster, val mismatches: List<KeyCheck.Mismatch>) : MasterMatch()
    }
}
