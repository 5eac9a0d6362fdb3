package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One observation night held behind the object-name census.
 *
 * [projectFolder]/[projectPath] and [rigFolder] select the project and one rig's frames;
 * [destination] is that rig's output folder and [census] is its object-name census.
 */
data class PendingObjectNames(
    val projectFolder: String,
    val projectPath: Path,
    val rigFolder: String,
    val destination: Path,
    val census: ObjectNameCensus,
)
