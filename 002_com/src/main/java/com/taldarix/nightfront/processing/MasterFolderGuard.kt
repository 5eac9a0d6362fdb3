package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Refuses master output folders that are, or sit under, one of the project's
 * own lights, calibration, calibrated or library folders.
 **/
object MasterFolderGuard {
    /**
     * The four folders a master must not be written into.
     **/
    data class Forbidden(
        val lights: Path,
        val calibration: Path,
        val calibrated: Path,
        val library: Path,
    )

    /**
     * Each reason is spliced into refusalMessage mid-sentence, so it starts lowercase and ends
     * without a full stop.
     */
    enum class FolderKind(val reason: String) {
        LIGHTS("this is the project's lights folder — masters written here would be scanned as lights, matched to flats, and counted as accepted subs"),
        CALIBRATION("this is the project's calibration folder — masters written here would be scanned as project-local calibration masters and offered to the matcher"),
        CALIBRATED("this is the project's calibrated-frames folder — a master written here would be read back as a calibrated light by the next stack"),
        LIBRARY("this is the rig's master-calibration library — a master light there would sit among the bias, dark and flat masters and be offered as one"),
    }

    /** The forbidden folder [path] is the folder of or sits under, if any. **/
    fun classify(path: Path, forbidden: Forbidden): FolderKind? {
        // Every root goes through the same normalizing, so like spellings compare equal.
        val candidate = normalizePath(path)
        // The first match wins: when forbidden folders nest, the order of these checks decides
        // which reason is shown.
        return when {
            isSameOrUnder(candidate, normalizePath(forbidden.lights)) -> FolderKind.LIGHTS
            isSameOrUnder(candidate, normalizePath(forbidden.calibration)) -> FolderKind.CALIBRATION
            isSameOrUnder(candidate, normalizePath(forbidden.calibrated)) -> FolderKind.CALIBRATED
            isSameOrUnder(candidate, normalizePath(forbidden.library)) -> FolderKind.LIBRARY
            else -> null
        }
    }

    /** The plain sentence the field shows instead of a folder. **/
    fun refusalMessage(kind: FolderKind): String =
        "That folder cannot hold stacked masters — ${kind.reason}. " +
            "Choose a folder outside the project's scanned folders; a `Stacked\\` folder beside them is the usual place."

    /**
     * The trailing "/" keeps sibling names apart: "c:/data/lights2" is not under "c:/data/lights".
     */
    private fun isSameOrUnder(candidate: String, root: String): Boolean =
        candidate == root || candidate.startsWith("$root/")

    /**
     * Normalized, separator-folded, case-folded — two spellings of the
     * same folder classify identically (`C:\data\` and `c:/DATA` alike).
     **/
    private fun normalizePath(path: Path): String =
        path.normalize()
            .toString()
            .replace('\\', '/')
            .trimEnd('/')
            .lowercase()
}
