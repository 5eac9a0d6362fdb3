package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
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

    /**
     * Whether [path] is a junction or a symbolic link rather than a real folder. A junction is
     * neither a link nor a folder to java.nio when links are not followed: it reads as "other".
     * A path that cannot be read is not linked.
     */
    fun isLinkedFolder(path: Path): Boolean {
        if (Files.isSymbolicLink(path)) return true
        val attributes = runCatching {
            Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        }.getOrNull() ?: return false
        return attributes.isOther
    }

    /** One transit's folder of lights; [path] is that folder. */
    data class Light(val path: Path) {
        val folder: Path get() = path
        val folderName: String get() = path.fileName?.toString() ?: path.toString()
    }

    /**
     * The calibration one group of lights ([settings], [frames]) takes: its flat ([primary]),
     * dark ([secondary]) and the bias that calibrates the flat ([bias]); null where none matched.
     */
    data class Choice(
        val settings: Settings,
        val frames: List<FrameHeader>,
        val primary: MasterGroup?,
        val secondary: MasterGroup?,
        val bias: MasterGroup?,
    )

    /** The settings a group of lights shares, and the name its calibrated output is filed under. */
    data class Settings(val key: LightGroupKey, val folderName: String?)

    /**
     * One transit's lights and the calibration sets chosen for them.
     *
     * [choiceRefusals] and [biasRefusals] say why a group got no set (or no bias for its flat);
     * [unreadKinds] are the kinds some frames of could not be read, [held] the kinds whose
     * library was not read in full.
     */
    data class FitsSet(
        val transit: Light,
        val lights: List<FrameHeader>,
        val choices: List<Choice>,
        val choiceRefusals: List<String> = emptyList(),
        val biasRefusals: List<String> = emptyList(),
        val unreadKinds: Set<FrameKind> = emptySet(),
        val held: Set<FrameKind> = emptySet(),
    )
}
