package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable
import kotlin.math.abs

/**
 * Identity of a stored master frame, used to decide whether two masters conflict.
 *
 * Build time and DATE-OBS are compared with a tolerance of [LibraryFiles.TIME_TOLERANCE];
 * the recorded sub count and the input file name decide the remaining cases.
 */
@Serializable
data class MasterId(
    val dateObsMillis: Long? = null,
    val name: String? = null,
    /** Working subexposures in this master (null when not recorded). */
    val subs: Int? = null,
    /** Build time of this master (null when not recorded). */
    val builtAtMillis: Long? = null,
) {
    /** User-facing name: the master's file name without extension, or a generic label when it has none. */
    fun displayName(): String = name?.let(::stripExtension) ?: "an unnamed master"

    /**
     * True when these two masters conflict:
     *   - their build times or DATE-OBS values are further apart than the tolerance, or
     *   - both record a sub count and the counts differ.
     * When both DATE-OBS values are known and close, they do not conflict. Otherwise the
     * names (without extension) decide: they conflict only when both are non-blank and are
     * neither equal, nor a numbered copy of each other, nor a tag-prefix match of each other.
     */
    fun conflictsWith(other: MasterId): Boolean {
        if (isFarApart(builtAtMillis, other.builtAtMillis) == true) return true
        if (isFarApart(dateObsMillis, other.dateObsMillis) == true) return true
        if (subs != null && other.subs != null && subs != other.subs) return true
        // Reaching here with a non-null result means both DATE-OBS values are known and within
        // tolerance, so names are never consulted then.
        if (isFarApart(dateObsMillis, other.dateObsMillis) != null) return false
        if (name == null) return false
        val strippedA = stripExtension(name)
        if (strippedA.isBlank()) return false
        val strippedB = other.name?.let(::stripExtension)
        if (strippedB.isNullOrBlank()) return false
        if (strippedA.equals(strippedB, ignoreCase = true)) return false
        // Copies are accepted in either direction.
        if (isCopyOf(strippedA, strippedB)) return false
        if (isCopyOf(strippedB, strippedA)) return false
        return !FrameNameTags.matchesPrefixWithTags(strippedA, strippedB) &&
            !FrameNameTags.matchesPrefixWithTags(strippedB, strippedA)
    }

    companion object {
        /**
         * Returns null when either value is missing, so callers can tell "unknown" apart from
         * "close". Exactly the tolerance apart counts as close.
         */
        private fun isFarApart(a: Long?, b: Long?): Boolean? =
            if (a != null && b != null) abs(a - b) > toleranceMillis else null

        val toleranceMillis: Long = LibraryFiles.timeTolerance.toMillis()

        /**
         * Without a dot the whole name is kept. ".fits" strips to blank, which never conflicts.
         */
        private fun stripExtension(name: String): String =
            name.substringBeforeLast('.', name)

        /** Pattern: "<base>_<N>" with N >= 2, a numbered copy of base. */
        private val copySuffixPattern = Regex("^(.*)_([2-9]|[1-9][0-9]+)$")

        /**
         * "M31_2" and "M31_10" are copies of "M31", but "M31_1" and "M31_02" are not. The greedy
         * group splits at the last underscore, so "a_b_3" has base "a_b".
         */
        fun isCopyOf(candidate: String, base: String): Boolean {
            val match = copySuffixPattern.matchEntire(candidate) ?: return false
            return match.groupValues[1].equals(base, ignoreCase = true)
        }

        fun fromFileInfo(fileInfo: FrameHeader): MasterId = MasterId(
            dateObsMillis = fileInfo.dateObs?.toEpochMilli(),
            name = fileInfo.path.fileName?.toString(),
            subs = fileInfo.masterSubs,
            builtAtMillis = fileInfo.masterBuiltAt?.toEpochMilli(),
        )
    }
}
