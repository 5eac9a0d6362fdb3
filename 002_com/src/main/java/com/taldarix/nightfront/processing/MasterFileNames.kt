package com.taldarix.nightfront.processing

import com.taldarix.nightfront.model.CameraControls
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.floor

/** Builds master file names and splits the rotation token out of an existing name. */
internal object MasterFileNames {

    /**
     * Segment order is fixed because splitRotation and normalizeNameFor find fields by their
     * distance from the GN segment. Reordering segments breaks the reading of stored names.
     */
    fun buildFileName(
        kind: FrameKind,
        key: MasterGroupKey,
        frames: List<FrameHeader>,
        zone: ZoneId,
        taken: Set<String>,
        type: FrameType,
    ): String {
        val segments = mutableListOf<String>()
        segments += masterTypeLabel(kind)
        if (kind == FrameKind.FLAT) {
            // Only flats carry the filter name and the rotation-cluster token. The ROT token must
            // sit directly before GN, since splitRotation looks for it there.
            segments += sanitizedTargetName(frames) ?: "na"
            segments += "ROT${formatAngle(key.rotationClusterDeg)}"
        }
        // "GN_<gain>" holds an underscore, so after splitting on '_' the gain sits at GN+1, OS at
        // GN+2, the offset at GN+3 and the RM token at GN+4.
        segments += "GN_${key.gain?.toString() ?: "na"}"
        segments += "OS_${key.offset?.toString() ?: "na"}"
        segments += rotationToken(frames, key)
        if (kind != FrameKind.FLAT) {
            segments += "${key.tempC?.toString() ?: "na"}C"
        }
        if (kind == FrameKind.DARK || kind == FrameKind.DARKFLAT) {
            segments += "${formatNumber(key.exposureSec) ?: "na"}s"
        }
        segments += key.binning ?: "na"
        segments += dateToken(kind, key, frames, zone)
        return uniqueFileName(segments.joinToString("_"), taken, type.extension)
    }

    /**
     * Splits an existing master file name into its rotation-neutral form (the ROT
     * token replaced by "ROT*") and its rotation number, or returns null when no
     * valid ROT token precedes the GN/OS segments.
     */
    fun splitRotation(name: String): Pair<String, Int?>? {
        val segments = name.split('_').toMutableList()
        val gnIx = segments.indices.firstOrNull { index ->
            segments[index].equals("GN", ignoreCase = true) &&
                segments.getOrNull(index + 2)?.equals("OS", ignoreCase = true) == true
        } ?: return null
        val rotationIx = gnIx - 1
        val token = segments.getOrNull(rotationIx) ?: return null
        if (!token.startsWith("ROT", ignoreCase = true)) return null
        // "ROTna" and "ROT*" have no integer after the prefix, so such names yield null.
        val angle = token.substring(3).toIntOrNull() ?: return null
        segments[rotationIx] = "ROT*"
        return segments.joinToString("_") to angle
    }

    /**
     * Stored-name variant for a camera's capabilities: when the camera does not
     * report offset or readout mode, those name segments read "na" / "RMna".
     * Capable cameras and names without the GN_<gain>_OS_<offset> layout keep
     * their stored names.
     */
    internal fun normalizeNameFor(name: String, camera: CameraControls): String {
        if (camera.hasOffset && camera.hasReadoutMode) return name
        val segments = name.split('_').toMutableList()
        val gnIx = segments.indices.firstOrNull { index ->
            segments[index].equals("GN", ignoreCase = true) &&
                segments.getOrNull(index + 2)?.equals("OS", ignoreCase = true) == true
        } ?: return name
        // The bounds checks leave short names unchanged instead of throwing.
        if (!camera.hasOffset && gnIx + 3 < segments.size) segments[gnIx + 3] = "na"
        if (!camera.hasReadoutMode &&
            gnIx + 4 < segments.size &&
            segments[gnIx + 4].startsWith("RM", ignoreCase = true)
        ) {
            segments[gnIx + 4] = "RMna"
        }
        return segments.joinToString("_")
    }

    private fun masterTypeLabel(kind: FrameKind): String = when (kind) {
        FrameKind.BIAS -> "MasterBias"
        FrameKind.DARK -> "MasterDark"
        FrameKind.FLAT -> "MasterFlat"
        FrameKind.DARKFLAT -> "MasterDarkFlat"
        else -> "Master"
    }

    /** The first non-blank filter among the frames, stripped to letters and digits; null when there is none or nothing remains. */
    private fun sanitizedTargetName(frames: List<FrameHeader>): String? {
        val filter = frames.firstNotNullOfOrNull { it.filter?.takeIf { text -> text.isNotBlank() } }
            ?: return null
        // Keeping only letters and digits keeps underscores out of this segment, so the split
        // positions used elsewhere stay fixed.
        return alphanumericOnly(filter).ifEmpty { null }
    }

    /**
     * Readout-mode token: "RM-<mode>" from the first frame with a non-blank mode
     * name, stripped to letters and digits; "RMna" when the group key has no mode
     * or no usable name remains.
     */
    private fun rotationToken(frames: List<FrameHeader>, key: MasterGroupKey): String {
        // A group key with no readout mode gives "RMna" even when its frames name one.
        if (key.readoutModeName == null) return "RMna"
        val modeName = frames.firstNotNullOfOrNull { it.readoutModeName?.takeIf { n -> n.isNotBlank() } }
            ?: return "RMna"
        val token = alphanumericOnly(modeName)
        return if (token.isEmpty()) "RMna" else "RM-$token"
    }

    private fun dateToken(
        kind: FrameKind,
        key: MasterGroupKey,
        frames: List<FrameHeader>,
        zone: ZoneId,
    ): String {
        // Flats take the group's observing night. Other kinds take the earliest frame time
        // converted into zone, so a late-UTC frame can fall on the next local day.
        val date = if (kind == FrameKind.FLAT) key.observingNight else earliestDate(frames, zone)
        return date?.toString() ?: "na"
    }

    private fun earliestDate(frames: List<FrameHeader>, zone: ZoneId): LocalDate? {
        val earliest = frames.mapNotNull { it.dateObs }.minOrNull() ?: return null
        return earliest.atZone(zone).toLocalDate()
    }

    private fun alphanumericOnly(text: String): String = text.filter { it.isLetterOrDigit() }

    private fun formatNumber(value: Double?): String? {
        if (value == null) return null
        // Whole values drop the fraction: 30.0 gives "30" and 0.5 gives "0.5". Infinity is
        // excluded because floor(Infinity) equals itself. NaN fails the equality and prints as
        // "NaN".
        return if (value == floor(value) && !value.isInfinite()) {
            value.toLong().toString()
        } else {
            value.toString()
        }
    }

    /** Zero-padded rotation angle, normalised to 0..359, for the flat rotation-cluster token. */
    private fun formatAngle(angle: Double?): String {
        if (angle == null) return "na"
        // Round, then wrap into 0..359: -1.4 becomes -1, then 359, giving "359". 359.6 becomes
        // 360, giving "000".
        val whole = Math.round(angle).let { ((it % 360) + 360) % 360 }
        return "%03d".format(whole)
    }

    private fun uniqueFileName(base: String, taken: Set<String>, extension: String): String {
        var candidate = "$base.$extension"
        var counter = 2
        // The first clash gets "_2", the next "_3", and so on. The loop ends because taken is
        // finite.
        while (candidate in taken) {
            candidate = "${base}_$counter.$extension"
            counter++
        }
        return candidate
    }
}
