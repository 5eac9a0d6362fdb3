package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * A folder left behind on a rig, with its namesake and the names of the other files it holds.
 */
data class LeftoverFolder(
    val rig: RigFolder,
    val path: Path,
    val name: String,
    val namesake: ProjectFolder,
    val otherFiles: List<String>,
) {
    /**
     * Only the otherFiles list is checked.
     */
    fun hasNoOtherFiles(): Boolean = otherFiles.isEmpty()

    /**
     * Label wording comes wholly from EmptyCopyCleaner.describeEmptyCopy.
     */
    fun toLabel(): String = EmptyCopyCleaner.describeEmptyCopy(this)
}

/** The name the empty-copy cleaner gives a left-behind folder. */
typealias LeftoverFile = LeftoverFolder
