/*
 * Decides where a rig folder's session output and completed work go. A folder is managed when its
 * trimmed type equals managed or it already has a child directory for any FolderState. Managed
 * folders use per-state subfolders and a Completed subfolder; other folders use the folder itself
 * and an optional relative target. Existing child directories are matched ignoring case, so their
 * spelling is reused before a new path is resolved.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

object SessionFolders {
    val folderNames: List<String> =
        FolderState.entries.map { it.folderName } + COMPLETED_FOLDER_NAME

    private const val MANAGED_TYPE = "managed"

    fun isFolderName(value: String): Boolean =
        folderNames.any { it.equals(value.trim(), ignoreCase = true) }

    fun isManaged(type: String): Boolean = type.trim() == MANAGED_TYPE

    fun hasStatusFolder(path: Path): Boolean =
        FolderState.entries.any { findStatusDirectory(path, it) != null }

    fun isManagedFolder(path: Path, type: String): Boolean =
        isManaged(type) || hasStatusFolder(path)

    fun findStatusDirectory(path: Path, state: FolderState): Path? =
        findDirectory(path, state.folderName)

    /**
     * Finds a child directory of [path] named [name], ignoring case. An exact-case match
     * wins; otherwise the alphabetically first match is returned.
     */
    fun findDirectory(path: Path, name: String): Path? {
        if (!Files.isDirectory(path)) {
            return null
        }

        // Any error while listing, such as a denied read, yields no matches instead of an
        // exception.
        val matches = runCatching {
            Files.newDirectoryStream(path).use { stream ->
                stream
                    .filter { child -> child.name.equals(name, ignoreCase = true) && Files.isDirectory(child) }
                    .toList()
            }
        }.getOrDefault(emptyList())

        // Example: children data and DATA searched as Data have no exact hit, so DATA wins because
        // uppercase sorts first.
        return matches.firstOrNull { it.name == name } ?: matches.minByOrNull { it.name }
    }

    /**
     * Only a case-insensitive match of PLANNED's name gives PLANNED; null, blank or unknown values
     * give ACTIVE.
     */
    fun parseFolderState(value: String?): FolderState =
        if (value.equals(FolderState.PLANNED.name, ignoreCase = true)) {
            FolderState.PLANNED
        } else {
            FolderState.ACTIVE
        }

    fun resolveTargetPath(
        folder: RigFolder,
        relativeFolder: String,
        type: String,
    ): Path? {
        if (isManagedFolder(folder.path, type)) {
            return findDirectory(folder.path, COMPLETED_FOLDER_NAME)
                ?: folder.path.resolve(COMPLETED_FOLDER_NAME)
        }

        val target = relativeFolder.trim()
        // A blank relativeFolder yields null, meaning there is no target.
        return if (target.isNotEmpty()) folder.path.resolve(target) else null
    }

    fun resolveOutputPath(
        folder: RigFolder,
        type: String,
        state: FolderState,
    ): Path =
        if (isManagedFolder(folder.path, type)) {
            findStatusDirectory(folder.path, state) ?: folder.path.resolve(state.folderName)
        } else {
            folder.path
        }

    private const val COMPLETED_FOLDER_NAME = "Completed"
}
