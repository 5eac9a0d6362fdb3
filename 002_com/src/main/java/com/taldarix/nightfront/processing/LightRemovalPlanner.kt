package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Plans moving one calibrated-frame row's original light to the configured ignored
 * subfolder, refusing rather than guessing.
 *
 * The original light is found by matching the calibrated file's name against each
 * light's candidate names, ignoring case:
 *
 *  - **No match / ≥ 2 matches** → [LightRemovalPlanner.RemovalPlan.Refused].
 *  - **Exactly 1 match** → [LightRemovalPlanner.RemovalPlan.Removal].
 *
 * No imagery is ever decoded.
 */
object LightRemovalPlanner {
    /** One light file this project knows about, and its parsed object, if any. */
    data class LightRef(
        val path: Path,
        val objectName: String?,
    )

    /**
     * @param verdict the row being removed — supplies the calibrated frame's own path.
     * @param lights every light this project's own scan found, with its parsed object.
     * @param ignoredFolder the configured ignored-subfolder name to move into.
     * @param root the scan root.
     * @param narrow whether the narrowband layout is in use.
     */
    fun planRemoval(
        verdict: FrameVerdict,
        lights: List<LightRef>,
        ignoredFolder: String?,
        root: Path,
        narrow: Boolean,
    ): RemovalPlan {
        /**
         * Path.of throws on a string the platform cannot parse; runCatching turns that throw into
         * a refusal.
         */
        val calibratedPath = runCatching { Path.of(verdict.light) }.getOrNull()
            ?: return RemovalPlan.Refused(
                "this row's calibrated path cannot be read as a file path",
                calibrated = null,
            )

        return planForFramePath(calibratedPath, lights, ignoredFolder, root, narrow)
    }

    /**
     * The same match-or-refuse logic, taking the calibrated frame's own path
     * directly instead of a [FrameVerdict].
     */
    fun planForFramePath(
        calibratedPath: Path,
        lights: List<LightRef>,
        ignoredFolder: String?,
        root: Path,
        narrow: Boolean,
    ): RemovalPlan {
        // A bare root such as "/" has no file name.
        val calibratedFileName = calibratedPath.fileName
            ?: return RemovalPlan.Refused(
                "this row's calibrated path has no file name",
                calibratedPath,
            )
        val calibratedBaseName = calibratedFileName.toString().lowercase()

        // Lights any of whose candidate names equals the calibrated file name, ignoring case.
        val matches = lights.filter { candidate ->
            CalibratedFileNamer.candidateNames(candidate.path)
                .any { it.lowercase() == calibratedBaseName }
        }

        // The folder tie-break runs only in the narrowband layout, and only when the name alone is
        // ambiguous.
        val resolvedMatches = if (narrow && matches.size > 1) {
            // Prefer lights whose first folder under the root also appears in the
            // calibrated path; keep all matches if none does.
            val methodFolderMatches = matches.filter { candidate ->
                val relativeToRoot = runCatching { root.relativize(candidate.path) }.getOrNull()
                // The light must sit at least one folder below the root. A file directly under the
                // root has nothing to compare, and relativize failing across roots also leaves
                // null.
                val scanRootFolder = relativeToRoot
                    ?.takeIf { it.nameCount >= 2 }?.getName(0)?.toString()
                // This checks every name element of the calibrated path, so the folder may appear
                // at any depth.
                scanRootFolder != null && calibratedPath.any {
                    FileNameSanitizer.sameFileName(it.toString(), scanRootFolder)
                }
            }
            // If no match shares a folder, all matches are kept, and the size check below then
            // refuses them as ambiguous.
            methodFolderMatches.ifEmpty { matches }
        } else {
            matches
        }

        return when {
            resolvedMatches.isEmpty() -> RemovalPlan.Refused(
                "the original light for this frame is not in the scan — it may already have " +
                    "been rejected, or the project rescanned since this stack",
                calibratedPath,
            )
            // With several candidates left, none is picked, even after the narrowband tie-break.
            resolvedMatches.size > 1 -> RemovalPlan.Refused(
                "${resolvedMatches.size} lights in this project share this frame's file name, so " +
                    "the original cannot be identified — move or rename them and rescan",
                calibratedPath,
            )
            else -> {
                planForLight(
                    light = resolvedMatches.single(),
                    calibratedSource = calibratedPath,
                    ignoredFolder = ignoredFolder,
                    root = root,
                    narrow = narrow,
                )
            }
        }
    }

    /**
     * Plans moving [light] into the [ignoredFolder] subfolder of the directory chosen
     * by [LightFolderLayout], refusing when no folder name is configured.
     */
    fun planForLight(
        light: LightRef,
        calibratedSource: Path?,
        ignoredFolder: String?,
        root: Path,
        narrow: Boolean,
    ): RemovalPlan {
        // A name that is only whitespace counts as not configured.
        val folderName = ignoredFolder?.trim()?.takeIf { it.isNotEmpty() }
            ?: return RemovalPlan.Refused(
                "this rig states no ignored folder name, so a rejected frame would still be scanned " +
                    "— set one in Processing › Settings › Rig first",
                calibratedSource,
            )
        val parentFolder = CalibrationPlanner2.resolveDestination(light.path, light.objectName, root, narrow, folderName)
        val originalFileName = light.path.fileName?.toString()
            ?: return RemovalPlan.Refused("the original light has no file name", calibratedSource)
        // For example, parent "/root/M31", folder "ignored" and light "a.fit" give
        // "/root/M31/ignored/a.fit".
        return RemovalPlan.Removal(
            calibrated = calibratedSource,
            original = light.path,
            destination = parentFolder.resolve(folderName).resolve(originalFileName),
        )
    }

    /**
     * One pending removal, fully planned, or the reason none could be planned.
     * [Removal.calibrated] may be null.
     */
    sealed interface RemovalPlan {
        data class Removal(
            val calibrated: Path?,
            val original: Path,
            val destination: Path,
        ) : RemovalPlan

        data class Refused(
            val reason: String,
            val calibrated: Path? = null,
        ) : RemovalPlan
    }
}
