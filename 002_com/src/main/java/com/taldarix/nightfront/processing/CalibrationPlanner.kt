package com.taldarix.nightfront.processing

import com.taldarix.nightfront.model.CameraControls
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Groups frames by the master calibration files they can build, and names each one.
 *
 *   master bias: gain + offset + readout mode + rounded temperature + dimensions
 *   master dark and dark flat: the same plus exposure
 *   master flat: gain + offset + readout mode + dimensions + filter + an optional rotation cluster + session date
 */
object CalibrationPlanner {
    /** the calibration kinds masters are built for, flats last */
    private val calibrationKinds = listOf(FrameKind.BIAS, FrameKind.DARK, FrameKind.DARKFLAT, FrameKind.FLAT)

    /**
     * @param frames every scanned header to consider; duplicates (same path) are collapsed
     * @param candidates existing masters, used to pre-calibrate flats and to find masters already in the library
     * @param zoneId rig time zone, used for the session date of flats
     * @param options minimum and recommended sub counts
     * @param clusterRotation split flats by rotator angle
     * @param manualPicks hand-picked pre-calibration masters
     * @param format output file format
     * @param archivedMasters archived master files; a matching one blocks the build
     * @param controls camera profile used when naming the masters
     */
    fun plan(
        frames: List<FrameHeader>,
        candidates: List<ResolvedMaster>,
        zoneId: ZoneId,
        options: MasterPlanOptions = MasterPlanOptions(),
        clusterRotation: Boolean = true,
        manualPicks: Map<String, Path> = emptyMap(),
        format: FrameType = FrameType.XISF,
        archivedMasters: List<Path> = emptyList(),
        controls: CameraControls = CameraControls.DEFAULT,
    ): MasterPlan {
        // Frames are de-duplicated by absolute, normalized path, so the same file reached by two
        // spellings counts once and the first occurrence is kept.
        val unique = frames.distinctBy { it.path.toAbsolutePath().normalize() }
        // Frames of any kind outside the four calibration kinds are returned untouched in the plan
        // as ungrouped.
        val ungrouped = unique.filter { it.imageType !in calibrationKinds }
        // Shared across every kind and group, so each proposed name also avoids names proposed for
        // earlier kinds.
        val siblings = mutableSetOf<String>() // file names proposed so far
        val groups = mutableListOf<MasterGroup>()
        for (kind in calibrationKinds) {
            val ofKind = unique.filter { it.imageType == kind }
            if (ofKind.isEmpty()) continue
            val keyed = if (kind == FrameKind.FLAT) groupFlats(ofKind, zoneId, clusterRotation)
            else groupInOrder(ofKind) { keyOf(it, includeExposure = kind != FrameKind.BIAS) }
            // names of every flat group, used when resolving hand-picked masters
            val flatGroups = if (kind == FrameKind.FLAT)
                // All flat group names are built before any flat group is resolved, so hand-picks
                // can be checked against the whole set of flat groups.
                keyed.map { (flatKey, flats) -> flatKey.buildFileName(kind, flats, controls) } else emptyList()
            for ((key, groupFrames) in keyed) {
                val preCalibration =
                    if (kind == FrameKind.FLAT) {
                        preCalibrationFor(
                            key,
                            groupFrames,
                            candidates,
                            manualPicks,
                            format,
                            flatGroups,
                            controls,
                        )
                    } else PreCalibration.none()
                groups += buildGroup(kind, key, groupFrames, options, preCalibration, zoneId, siblings, candidates, format, archivedMasters, controls)
            }
        }
        return MasterPlan(groups, ungrouped)
    }

    /**
     * Session date for an instant: times before local noon belong to the night that began the evening before.
     * Null when the time is unknown.
     */
    fun sessionDate(start: Instant?, zoneId: ZoneId): LocalDate? {
        // Example: 02:30 local time gives the previous calendar day, while 12:00 exactly keeps the
        // same day.
        start ?: return null
        val local = start.atZone(zoneId)
        return if (local.hour < 12) local.toLocalDate().minusDays(1) else local.toLocalDate()
    }

    /** Group by key preserving first seen order (group naming stays stable). */
    private fun <K> groupInOrder(frames: List<FrameHeader>, key: (FrameHeader) -> K): List<Pair<K, List<FrameHeader>>> =
        frames.groupBy(key).toList()

    private fun keyOf(frame: FrameHeader, includeExposure: Boolean) = MasterGroupKey(
        gain = frame.gain,
        offset = frame.offset,
        readoutModeName = FrameMath.normalizeLabel(frame.readoutModeName),
        // temperature is part of every key, exposure of every key but the bias one
        tempC = FrameMath.roundedExposure(frame),
        exposureSec = if (includeExposure) FrameMath.roundToThousandth(frame.exposureSec) else null,
        binning = FrameMath.dimensionString(frame),
        filter = null,
        rotationClusterDeg = null,
        observingNight = null,
    )

    /**
     * Flat keys carry no temperature or exposure, but do carry the session date, so flats from
     * different nights never share a group.
     */
    private fun flatKey(frame: FrameHeader, rotationClusterDeg: Double?, zoneId: ZoneId) = MasterGroupKey(
        gain = frame.gain,
        offset = frame.offset,
        readoutModeName = FrameMath.normalizeLabel(frame.readoutModeName),
        tempC = null,
        exposureSec = null,
        binning = FrameMath.dimensionString(frame),
        filter = FrameMath.normalizeKey(frame.filter),
        rotationClusterDeg = rotationClusterDeg,
        observingNight = sessionDate(frame.dateObs, zoneId),
    )

    private fun groupFlats(
        frames: List<FrameHeader>,
        zoneId: ZoneId,
        clusterRotation: Boolean,
    ): List<Pair<MasterGroupKey, List<FrameHeader>>> {
        // Rotation clusters are kept per session, so angles seen on one night never pull in flats
        // from another.
        val clusters = HashMap<LocalDate?, MutableList<Double>>()
        fun rotationCluster(rotation: Double?, session: LocalDate?): Double? {
            // With no rotator angle or clustering off, the cluster is null, so the flats group
            // regardless of angle.
            if (rotation == null || !clusterRotation) return null
            val c = clusters.getOrPut(session) { mutableListOf() }
            // A rotation near an existing cluster takes that cluster's first angle, so the first
            // member seen fixes the cluster value.
            val hit = c.firstOrNull { FrameMath.isNear(it, rotation) }
            if (hit != null) return hit
            c += rotation
            return rotation
        }

        // sorted by DATE-OBS, then path, so groups and rotation clusters (first member wins) come out in a stable order
        val ordered = frames.sortedWith(compareBy<FrameHeader> { it.dateObs ?: Instant.EPOCH }.thenBy { it.path.toString() })
        // Insertion order is kept so the groups come out in the sorted frame order.
        val groups = LinkedHashMap<MasterGroupKey, MutableList<FrameHeader>>()
        for (frame in ordered) {
            val session = sessionDate(frame.dateObs, zoneId)
            groups.getOrPut(flatKey(frame, rotationCluster(frame.rotatorDeg, session), zoneId)) { mutableListOf() } += frame
        }
        return groups.toList()
    }

    /**
     * Picks the master the flats of a group are pre-calibrated with: a hand-picked master first, then the best
     * matching master dark flat when the flats share one exposure, else the best matching master bias.
     */
    private fun preCalibrationFor(
        key: MasterGroupKey,
        frames: List<FrameHeader>,
        candidates: List<ResolvedMaster>,
        manualPicks: Map<String, Path> = emptyMap(),
        format: FrameType = FrameType.XISF,
        groups: Collection<IgnoredNames.Group> = emptyList(),
        controls: CameraControls = CameraControls.DEFAULT,
    ): PreCalibration {
        val name = key.buildFileName(FrameKind.FLAT, frames, controls)
        // When this returns any paths, the hand-picks are set aside and a conflict note is added.
        // The recursive call passes no picks, so it runs the automatic rules once and cannot
        // recurse again.
        IgnoredNames.valuesFor(manualPicks, name, groups).let { if (it.isNotEmpty()) return preCalibrationFor(key, frames, candidates, format = format).let { auto -> auto.copy(
            notes = auto.notes + IgnoredNames.conflictMessage("pre-calibration master", it.map { c -> c.fileName.toString() }),
        ) } }
        val roundedFlatTemp = modalRoundedExposure(frames) // most common rounded temperature of the flats
        val lightKey = LightGroupKey(
            key.filter, key.gain, key.offset, key.readoutModeName,
            roundedFlatTemp, null, key.binning, key.rotationClusterDeg,
        )
        // a hand-picked master for this group goes before every automatic rule
        val chosen = IgnoredNames.pickValue(manualPicks, name, groups)
        if (chosen != null) {
            val byHand = candidates.firstOrNull { it.header.path.toAbsolutePath().normalize() == chosen.toAbsolutePath().normalize() }
            if (byHand == null) {
                // the picked master is no longer among the candidates: fall back to the automatic pick
                return preCalibrationFor(key, frames, candidates, format = format)
                    .let { it.copy(notes = it.notes + "the master you chose (${chosen.fileName}) is no longer in this rig — back to the rules") }
            }
            // A hand-picked master is used even when it does not match; the differences only
            // become notes.
            return PreCalibration(byHand, byHand = true, notes = mismatchReasons(lightKey, frames, byHand))
        }
        val flatTemps = frames.mapNotNull { FrameMath.roundToThousandth(it.exposureSec) }.distinct()
        // Null when the flats have no stated exposure or more than one. Example: 1.0 and 1.0004
        // both round to 1.0 and count as one; 1.0 and 2.0 give null and skip the dark flat search.
        val commonTemp = flatTemps.singleOrNull()
        commonTemp?.let { temp ->
            val darkFlatMatch = candidates.filter { it.frameType == FrameKind.DARKFLAT }
                .map { CalibrationMatcher.matchDark(lightKey.copy(exposureSec = temp), it) }
                .filterIsInstance<CalibrationMatcher.MasterMatch.Fits>()
            // This returns from preCalibrationFor. With no dark flat match, the search falls
            // through to the bias rule.
            bestFit(darkFlatMatch, format)?.let { return PreCalibration(it) }
        }
        // no matching master dark flat: fall back to a master bias
        val biasMatch = candidates.filter { it.frameType == FrameKind.BIAS }
            .map { CalibrationMatcher.matchBias(lightKey, it) }
            .filterIsInstance<CalibrationMatcher.MasterMatch.Fits>()
        // The master is null when no bias matches either; buildGroup then blocks the flat group.
        return PreCalibration(bestFit(biasMatch, format))
    }

    /** The most common rounded temperature of the flat group subs; ties go to the lower value. */
    private fun modalRoundedExposure(frames: List<FrameHeader>): Int? =
        frames.mapNotNull { FrameMath.roundedExposure(it) }.groupingBy { it }.eachCount().maxWithOrNull(compareBy({ it.value }, { -it.key }))?.key

    /**
     * Why a hand-picked pre-calibration master does not match the flats exactly: fields one side does not state,
     * and fields whose values differ.
     */
    private fun mismatchReasons(lightKey: LightGroupKey, frames: List<FrameHeader>, byHand: ResolvedMaster): List<String> {
        val flatTemps = frames.mapNotNull { FrameMath.roundToThousandth(it.exposureSec) }.distinct()
        // With mixed exposures the dark comparison runs with an unstated exposure.
        val commonTemp = flatTemps.singleOrNull()
        return when (byHand.frameType) {
            FrameKind.DARK, FrameKind.DARKFLAT ->
                CalibrationMatcher.matchDark(lightKey.copy(exposureSec = commonTemp), byHand)
            else -> CalibrationMatcher.matchBias(lightKey, byHand)
        }.let { result ->
            when (result) {
                is CalibrationMatcher.MasterMatch.Fits -> emptyList()
                is CalibrationMatcher.MasterMatch.Unknown -> result.gaps.map { "${it.key}: the ${it.silentSide} does not state one" }
                is CalibrationMatcher.MasterMatch.Wrong -> result.mismatches.map { "${it.key}: flats ${it.lightValue}, master ${it.masterValue}" }
            }
        }
    }

    /** the preferred master among the matches, in the matcher's order for the output format */
    private fun bestFit(candidates: List<CalibrationMatcher.MasterMatch.Fits>, format: FrameType): ResolvedMaster? =
        candidates.minWithOrNull(compareBy(CalibrationMatcher.comparatorFor(format)) { it.master })?.master

    /** the master a flat group is pre-calibrated with, whether it was picked by hand, and notes on the pick */
    data class PreCalibration(val master: ResolvedMaster?, val byHand: Boolean = false, val notes: List<String> = emptyList()) {
        companion object {
            private val NONE = PreCalibration(null)

            fun none() = NONE
        }
    }

    /**
     * Only the last extension is removed: "a.b.xisf" gives "a.b". A name with no dot comes back
     * whole.
     */
    private fun stripExtension(fileName: String) = fileName.substringBeforeLast('.')

    private fun buildGroup(
        kind: FrameKind,
        key: MasterGroupKey,
        frames: List<FrameHeader>,
        options: MasterPlanOptions,
        pre: PreCalibration,
        zoneId: ZoneId,
        takenNames: MutableSet<String>,
        candidates: List<ResolvedMaster>,
        format: FrameType,
        archived: List<Path>,
        controls: CameraControls,
    ): MasterGroup {
        val calibrateWith = pre.master
        val warnings = mutableListOf<String>()
        // Built with no taken names, so existing masters are matched against the plain name, not a
        // de-duplicated one.
        val nameBase = stripExtension(MasterFileNames.buildFileName(kind, key, frames, zoneId, emptySet(), format))
        val fileNameBase = MasterFileNames.normalizeNameFor(nameBase, controls)
        val matchKey = CaseFolder.normalize(fileNameBase)
        val rotationPiece = if (kind == FrameKind.FLAT) MasterFileNames.splitRotation(fileNameBase) else null
        val rotationDeg = key.rotationClusterDeg
        // whether an existing master's file name stands for this group
        fun stemMatch(candidateFileName: String, candidateRotationDeg: Double?): Boolean {
            val candBase = MasterFileNames.normalizeNameFor(stripExtension(candidateFileName), controls)
            if (CaseFolder.normalize(candBase) == matchKey) return true
            // Groups other than flats, and flats without a rotation cluster, match only on the
            // exact folded name.
            if (rotationPiece == null || rotationDeg == null) return false
            val (candStem, candClusterDeg) = MasterFileNames.splitRotation(candBase) ?: return false
            // The names must agree apart from the rotation piece before the angles are compared.
            if (CaseFolder.normalize(candStem) != CaseFolder.normalize(rotationPiece.first)) return false
            // a master with a recorded rotation is compared by angle, otherwise the angle in its name must be within 1.5 degrees
            return if (candidateRotationDeg != null) FrameMath.isNear(rotationDeg, candidateRotationDeg)
            else FrameMath.angularSeparation(rotationDeg, (candClusterDeg ?: return false).toDouble()) <= 1.500000001
        }
        // a matching master already in the library blocks the build
        val libraryMaster = candidates.firstOrNull {
            // Only masters in the library block the build; candidates elsewhere never do.
            it.location == FileLocation.LIBRARY &&
                stemMatch(it.header.path.fileName.toString(), it.rotatorDeg)
        }
        // so does a matching archived master
        val archivedReserving = archived.firstOrNull { stemMatch(it.fileName.toString(), null) }
        // Only the first reason that applies is reported, in this order. The low-sub warning is
        // added only when nothing blocks.
        val blocked = when {
            libraryMaster != null ->
                "already in the library as ${libraryMaster.header.path.fileName} — remove it there to rebuild"
            archivedReserving != null ->
                "archived as ${archivedReserving.fileName} — Restore it instead (Library › Archived masters)"
            frames.size < options.minFrames ->
                "only ${frames.size} sub${if (frames.size == 1) "" else "s"}; at least ${options.minFrames} needed"
            // This blocks flats that have no pre-calibration master from either a dark flat or a
            // bias.
            kind == FrameKind.FLAT && calibrateWith == null ->
                "no master bias for these flats — build the bias first"
            else -> {
                if (frames.size < options.warnBelowFrames)
                    warnings += "only ${frames.size} subs; recommend at least ${options.warnBelowFrames} for a good master"
                null
            }
        }
        // byHand is only set together with a master, so a hand-pick always ends up as this single
        // combined warning.
        if (pre.byHand && calibrateWith != null) {
            // a hand-picked master is named in the warnings, with any mismatches
            warnings += "pre-calibration master chosen by hand" +
                (if (pre.notes.isEmpty()) "" else " — " + pre.notes.joinToString("; "))
        } else if (!pre.byHand) warnings.addAll(pre.notes) // notes of an automatic pick become warnings
        // the final name avoids the names already proposed in this plan
        val proposedFileName = MasterFileNames.buildFileName(kind, key, frames, zoneId, takenNames, format)
        // Blocked groups also reserve their name, so later groups still avoid it.
        takenNames += proposedFileName
        return MasterGroup(
            kind = kind, key = key, frames = frames, proposedFileName = proposedFileName,
            calibrateWith = calibrateWith, warnings = warnings, blocked = blocked,
            libraryMasterFiles = candidates.filter {
                // Every matching library master is listed, not only the first one that blocked the
                // build.
                it.location == FileLocation.LIBRARY &&
                    stemMatch(it.header.path.fileName.toString(), it.rotatorDeg)
            }.map { it.header.path },
            camera = controls,
        )
    }
}
