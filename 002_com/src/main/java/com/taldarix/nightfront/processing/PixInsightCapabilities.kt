/*
 * Wraps an optional PixInsight version and answers version checks against thresholds held by
 * Version2, with a null version failing every check. The factory builds an instance from a path
 * through Version2.resolveFromPath.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path

data class PixInsightCapabilities(val version: Version2?) {

    /**
     * Gives a message only when the version is known and compares below minimumVersion; an unknown
     * version gives null.
     */
    fun getVersionTooOldMessage(): String? {
        val v = version ?: return null
        return if (v.compareTo(Version2.minimumVersion) < 0)
            "PixInsight $v is too old: NightFront needs PixInsight ${Version2.minimumVersion} or later."
        else null
    }

    /**
     * These four flags each compare against minimumUpdateVersion, and each is false when the
     * version is null.
     */
    val isVersionAtLeastBaseline: Boolean
        get() = version?.compareTo(Version2.minimumUpdateVersion)?.let { it >= 0 } == true

    val isVersionAtLeastSupported: Boolean
        get() = version?.compareTo(Version2.minimumUpdateVersion)?.let { it >= 0 } == true

    val isVersionAtLeastModern: Boolean
        get() = version?.compareTo(Version2.minimumUpdateVersion)?.let { it >= 0 } == true

    val isVersionAtLeastCurrent: Boolean
        get() = version?.compareTo(Version2.minimumUpdateVersion)?.let { it >= 0 } == true

    companion object Factory {
        private val EMPTY = PixInsightCapabilities(null)

        fun fromPath(path: Path): PixInsightCapabilities =
            PixInsightCapabilities(Version2.resolveFromPath(path))
    }

    /** An unknown build counts as new enough. */
    val isBuildAtLeastRequired: Boolean
        get() =
            version?.let {
                // A null build becomes Int.MAX_VALUE, so it passes the 1718 check, but a null
                // version still makes the result false.
                it.compareTo(Version2.minimumUpdateVersion) >= 0 &&
                        (it.build ?: Int.MAX_VALUE) >= 1718
            } ?: false
}
