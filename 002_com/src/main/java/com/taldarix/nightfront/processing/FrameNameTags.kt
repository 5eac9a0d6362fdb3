package com.taldarix.nightfront.processing

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Builds the tags NightFront appends to frame file names and recognises names
 * that carry them.
 */
internal object FrameNameTags {

    /**
     * The tags to append to [currentName]. Each kind is added only when its
     * value is given and the current name does not already carry a marker of
     * that kind.
     */
    fun buildTagSuffix(
        currentName: String,
        temperatureCelsius: Int?,
        focuserOffset: Int?,
        cameraModel: String?,
    ): String {
        val sb = StringBuilder()

        // The marker is found anywhere in the name and in any case, so "m31_temp_5c" already
        // blocks a new temperature tag.
        if (temperatureCelsius != null && !tempMarker.containsMatchIn(currentName)) {
            sb.append("_TEMP_${temperatureCelsius}C")
        }
        if (focuserOffset != null && !offsetMarker.containsMatchIn(currentName)) {
            // With -10, 25 and "ASI 294MC" the suffix is "_TEMP_-10C_O25_RMASI294MC", in the order
            // suffixPattern expects.
            sb.append("_O${focuserOffset}")
        }
        if (cameraModel != null && !rmMarker.containsMatchIn(currentName)) {
            // Keep only letters and digits.
            val safeModel = cameraModel.filter { it.isLetterOrDigit() }
            // Every character that survives the filter falls in the [\p{L}\p{N}] class
            // suffixPattern accepts after _RM.
            sb.append("_RM${safeModel}")
        }

        // Empty when every value is null or already marked.
        return sb.toString()
    }

    /**
     * True when [name] is longer than [stem], starts with it (ignoring case),
     * and the rest consists only of the tags [buildTagSuffix] writes, optionally
     * followed by a number from 2 up.
     */
    fun matchesPrefixWithTags(name: String, stem: String): Boolean =
        name.length > stem.length &&
        name.regionMatches(0, stem, 0, stem.length, ignoreCase = true) &&
        suffixPattern.matches(name.substring(stem.length))

    private val tempMarker = Regex("TEMP[-_]", RegexOption.IGNORE_CASE)
    private val offsetMarker = Regex("(OFFSET|OFS|OS)[-_]\\d", RegexOption.IGNORE_CASE)
    private val rmMarker = Regex("_RM", RegexOption.IGNORE_CASE)

    /** What may follow the stem: NightFront's own tags in order, then an optional number from 2 up. */
    private val suffixPattern = Regex(
        "^(_TEMP_-?\\d+C)?(_O-?\\d+)?(_RM[\\p{L}\\p{N}]*)?(_([2-9]|[1-9][0-9]+))?$",
        RegexOption.IGNORE_CASE,
    )
}
