package com.taldarix.nightfront.remote.server

import java.nio.file.Path

/**
 * The roots this processing server works with, and the tools it can drive. A null tool
 * path means that tool is not configured.
 */
data class ServerSettings(
    val pixInsightExe: Path?,
    val sirilExe: Path?,
    val projectsRoot: Path?,
    val workingRoot: Path,
    /** The record roots; by default only [workingRoot]. */
    val recordRoots: List<Path> = listOf(workingRoot),
)
