package com.taldarix.nightfront.remote.addresses

import com.taldarix.nightfront.processing.ValueHolder
import java.nio.file.Path

/**
 * The server mode's settings: where the applications live (each may be absent), the projects root, where the
 * per-job work directories are rooted, the roots searched for job records, and the catalogue memory setting.
 */
data class ServerSettings(
    /** The PixInsight executable, or absent. */
    val pixInsightExe: Path?,
    /** The Siril executable, or absent. */
    val sirilExe: Path?,
    /** The server-wide projects root, or absent. */
    val projectsRoot: Path?,
    /** The root under which the per-job work directories are created. */
    val workingRoot: Path,
    /** The roots searched for job records; by default only the working root. */
    val recordRoots: List<Path> = listOf(workingRoot),
    /** The memory setting for the VizieR catalogue used by the solve stage. */
    val vizierMemory: ValueHolder = ValueHolder.nullHolder,
)
