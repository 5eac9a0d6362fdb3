package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One project folder of a rig.
 */
data class ProjectFolder(
    val rig: RigFolder,
    val path: Path,
    val name: String,

    /** Project identity, when known. */
    val id: String? = null,

    /** Where the project stands. Null = not read. */
    val status: FolderState? = null
) {
    /** The name the UI shows: identity when known, folder name otherwise. */
    val displayName: String
        get() = id ?: name
}
