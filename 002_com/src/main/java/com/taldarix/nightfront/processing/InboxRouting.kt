package com.taldarix.nightfront.processing

import com.taldarix.nightfront.app.RunStatus
import java.nio.file.Files
import java.nio.file.Path
import java.text.Normalizer

/**
 * Routing lights from a rig's inbox into its projects: the rig layout the routing reads and
 * writes, and the rules a new project folder name must pass.
 */
object InboxRouting {

    /**
     * The characters Windows refuses in a file name. Project names containing them are refused,
     * and suggested folder names have them turned into spaces.
     */
    private const val FORBIDDEN_CHARS = "\\/:*?\"<>|"

    /** The disk layout of one rig: its folder and the folder names its index sets. */
    data class RigLayout(
        val rig: RigFolder,
        val completedFolder: String,
        val folderLayout: String,
        val libraryFolder: String = "Calibration Library",
        val lightsSubfolder: String = "Originals",
        val inboxSubfolder: String = "Inbox",
        /** Folder names the originals scan never descends into. */
        val ignoredFolderNames: List<String> = ScanConstants.rejectedFolderNames().toList(),
    )

    /** Why [name] cannot become a new project folder under [parent], or null when it can. */
    fun projectNameProblem(name: String, rig: RigLayout, parent: Path): String? {
        projectNameProblem(name, rig)?.let { return it }
        // An existing directory of that name is not reported here; only a plain file in the way is.
        val existing = parent.resolve(name.trim())
        if (Files.exists(existing) && !Files.isDirectory(existing)) return "a file of that name already sits beside the rig's projects"
        return null
    }

    /** Why [name] cannot be a project name at all, or null when it can. */
    fun projectNameProblem(name: String, rig: RigLayout): String? {
        val trimmed = name.trim()
        return when {
            trimmed.isEmpty() -> "a project needs a name"
            trimmed.startsWith(".") -> "a name starting with \".\" is invisible to the Projects page"
            trimmed.any { it in FORBIDDEN_CHARS } -> "a project name is one folder name, not a path"
            // Reserved names are compared ignoring case.
            trimmed.equals(rig.libraryFolder.trim(), ignoreCase = true) -> "that is the rig's calibration library"
            trimmed.equals("archive", ignoreCase = true) -> "that is the rig's archive folder"
            rig.completedFolder.isNotBlank() && trimmed.equals(rig.completedFolder.trim(), ignoreCase = true) ->
                "that is the rig's completed-projects folder"
            SessionFolders.isFolderName(trimmed) ->
                "that is one of the rig's status folders (${SessionFolders.folderNames.joinToString(", ")})"
            else -> null
        }
    }

    /** A folder name from [name]: path characters become spaces, leading dots and trailing dots or spaces go. */
    fun sanitizeFolderName(name: String?): String {
        if (name == null) return ""
        val cleaned = name.map { if (it in FORBIDDEN_CHARS) ' ' else it }.joinToString("")
        val normalized = Normalizer.normalize(cleaned, Normalizer.Form.NFC)
        return RunStatus.collapseWhitespace(normalized).trimStart('.').trim().trimEnd('.', ' ')
    }
}
