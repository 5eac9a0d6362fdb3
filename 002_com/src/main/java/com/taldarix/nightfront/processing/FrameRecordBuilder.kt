/*
 * Resolves each attribute of a master frame record by walking a fixed priority list of sources for
 * that attribute and keeping the first non-null value. Sub-name keys are first checked against the
 * frame's own gain and exposure. When they conflict they are dropped entirely and then feed no
 * attribute at all. The local pick helper returns the winning value and also writes its source
 * group into a shared map, which travels into the finished record together with the values.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.model.CameraControls
import java.nio.file.Path

/**
 * Builds [ResolvedMaster] records.
 *
 * Each attribute takes the first non-null value from its own ordered list of sources
 * (annotation, embedded header, sub-name keys, filename tokens, rig defaults), and the
 * source that provided it is recorded in [ResolvedMaster.resolutionSources].
 */
object FrameRecordBuilder {

    /**
     * path is handed to the filename parser alongside frame.path. annotation and rigSupports may
     * be null, in which case their rungs yield null and lower-priority sources decide.
     */
    internal fun build(
        frame: FrameHeader,
        location: FileLocation,
        path: Path?,
        bands: ToleranceLookup,
        annotation: MasterAnnotation?,
        rigSupports: RigMasterDefaults?,
        aliases: AliasTable,
        cameraControls: CameraControls,
    ): ResolvedMaster {
        // Filled only by pick as a side effect; an attribute for which every source is null gets
        // no entry here.
        val sources = mutableMapOf<String, HeaderGroup>()
        val tokens = FilenameParser.parseTokensFromPath(frame.path, path)

        // Used only for the sub-name conflict check below: the explicit header gain if present,
        // otherwise the EGAIN value mapped through the tolerance bands.
        val headerGain = frame.gain ?: frame.egain?.let { bands.lookupNear(it) }
        // Rounded the same way as the exposure attribute below before being compared with the
        // sub-name key's exposure; a null header exposure disables that half of the check.
        val headerExposure = FrameMath.roundToThousandth(frame.exposureSec)

        // Sub-name keys whose gain or exposure contradict the frame's own header are not used.
        val usableKey = frame.subNameKeys?.takeUnless { kt ->
            (headerGain != null && kt.gain != null && headerGain != kt.gain) ||
                (headerExposure != null && kt.exposureSec != null && headerExposure != kt.exposureSec)
        }

        // Rungs are tried in argument order. For example, with no annotation gain and a header
        // gain of 120, gain becomes 120 and sources["gain"] becomes HEADER, even if the filename
        // also carries a gain.
        fun <T> pick(name: String, vararg rungs: Pair<HeaderGroup, T?>): T? {
            for ((group, value) in rungs) {
                // Returning at the first hit stops later rungs from overwriting the recorded
                // group.
                if (value != null) { sources[name] = group; return value }
            }
            return null
        }

        // --- gain: an EGAIN value is mapped to a gain through the tolerance bands ---
        val gain = pick("gain",
            HeaderGroup.ANNOTATION to annotation?.gain,
            HeaderGroup.HEADER to frame.gain,
            HeaderGroup.EGAIN to frame.egain?.let { bands.lookupNear(it) },
            HeaderGroup.SUB_NAMES to usableKey?.gain,
            HeaderGroup.FILENAME to tokens.gain)

        // --- offset ---
        val offset = pick("offset",
            HeaderGroup.ANNOTATION to annotation?.offset,
            HeaderGroup.HEADER to frame.offset,
            HeaderGroup.SUB_NAMES to usableKey?.offset,
            HeaderGroup.FILENAME to tokens.offset,
            HeaderGroup.RIG_DEFAULT to rigSupports?.offset)

        // --- readout mode: aliased ---
        val readoutMode = pick("readoutMode",
            HeaderGroup.ANNOTATION to
                FrameMath.normalizeLabel(aliases.canonicalize(annotation?.readoutModeName)),
            HeaderGroup.HEADER to
                FrameMath.normalizeLabel(aliases.canonicalize(frame.readoutModeName)),
            HeaderGroup.RIG_DEFAULT to
                FrameMath.normalizeLabel(aliases.canonicalize(rigSupports?.readoutMode)))

        // --- temperature ---
        val temperature = pick("temperature",
            HeaderGroup.ANNOTATION to annotation?.tempC,
            HeaderGroup.HEADER to FrameMath.roundedExposure(frame),
            HeaderGroup.FILENAME to tokens.tempC,
            HeaderGroup.SUB_NAMES to usableKey?.tempC)

        // --- exposure: rounded to the thousandth of a second ---
        val exposure = pick("exposure",
            HeaderGroup.ANNOTATION to FrameMath.roundToThousandth(annotation?.exposureSec),
            HeaderGroup.HEADER to FrameMath.roundToThousandth(frame.exposureSec),
            HeaderGroup.FILENAME to FrameMath.roundToThousandth(tokens.exposureSec))

        // --- binning ---
        val binning = pick("binning",
            HeaderGroup.ANNOTATION to annotation?.binning,
            HeaderGroup.HEADER to FrameMath.dimensionString(frame),
            HeaderGroup.FILENAME to tokens.binning)

        // --- filter: normalized ---
        val filter = pick("filter",
            HeaderGroup.ANNOTATION to FrameMath.normalizeKey(annotation?.filter),
            HeaderGroup.HEADER to FrameMath.normalizeKey(frame.filter))

        // --- rotation ---
        val rotatorDeg = pick("rotation",
            HeaderGroup.ANNOTATION to annotation?.rotatorDeg,
            HeaderGroup.HEADER to frame.rotatorDeg)

        // The assembled record, including the source map, is passed through filterResult with the
        // camera controls, and whatever that returns is the builder's result.
        return filterResult(cameraControls, ResolvedMaster(
            header = frame,
            location = location,
            gain = gain,
            offset = offset,
            readoutModeName = readoutMode,
            tempC = temperature,
            exposureSec = exposure,
            binning = binning,
            filter = filter,
            rotatorDeg = rotatorDeg,
            sources = sources))
    }
}
