package com.taldarix.nightfront.processing

/**
 * A project library's state after one project has moved.
 *
 * @property index        the library's [ProcessingIndex] with the move applied.
 * @property collisions   what the move collided with; empty when nothing was
 *                        in the way.
 */
data class ProjectRelocation(
    val index: ProcessingIndex,
    val collisions: List<String>,
)
