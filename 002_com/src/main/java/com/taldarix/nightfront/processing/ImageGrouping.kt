package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.ZoneId

/**
 * Groups raw calibration frames into the sets one master would be built from, and describes
 * each set as a [ResolvedMaster] so the master matching rules can be applied to raw subs.
 */
object ImageGrouping {

    /**
     * The frames once each, by absolute normalized path (the first reading wins), less those
     * [skip] turns away; each kept frame maps to its normalized path.
     */
    fun indexFrames(frames: List<FrameHeader>, skip: (FrameHeader) -> Boolean): Map<FrameHeader, Path> {
        val seen = HashSet<Path>()
        val index = LinkedHashMap<FrameHeader, Path>()
        for (frame in frames) {
            if (skip(frame)) continue
            val path = frame.path.toAbsolutePath().normalize()
            if (seen.add(path)) index[frame] = path
        }
        return index
    }

    /**
     * The [types] frames of [frames] grouped as the master planner groups them (same settings,
     * flats also by night and, with [captureWindow], by rotator angle).
     */
    fun framesForBand(frames: List<FrameHeader>, zone: ZoneId, captureWindow: Boolean, types: FrameKind): List<MasterGroup> =
        CalibrationPlanner.plan(frames.filter { it.imageType == types }, emptyList(), zone, clusterRotation = captureWindow).groups

    /**
     * One set described as a master would be: its grouping key's settings, on the header of its
     * newest frame.
     */
    fun buildRecord(group: MasterGroup): ResolvedMaster {
        val newest = group.frames.maxByOrNull { it.dateObs?.toEpochMilli() ?: Long.MIN_VALUE } ?: group.frames.first()
        return ResolvedMaster(
            header = newest,
            location = FileLocation.EXTERNAL,
            gain = group.key.gain,
            offset = group.key.offset,
            readoutModeName = group.key.readoutModeName,
            tempC = group.key.tempC,
            exposureSec = group.key.exposureSec,
            binning = group.key.binning,
            filter = group.key.filter,
            rotatorDeg = group.key.rotationClusterDeg,
            sources = emptyMap(),
        )
    }
}
