/*
 * Packages the arguments of one restore so it can be started later with a single call, passing all
 * but the target set through unchanged.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path

/** Thin wrapper: delegates to a [FolderRestorer]'s [FolderRestorer.restoreTargets] after normalizing the target paths. */
internal class NormalizedRestore(
    private val restorer: FolderRestorer,
    private val preview: FolderPlanner.Preview,
    private val targetsToRestore: Set<Path>,
    private val targets: List<RestorePlanner.Target>,
    private val rigs: List<RigFolder>,
    private val destinationByDate: Map<Path, String>,
) {
    /**
     * normalize drops redundant "." and ".." segments, so "a/./b" and "a/b" become one entry in
     * the new set.
     */
    fun run(): FolderRestorer.RestoreSummary = restorer.restoreTargets(
        preview,
        targetsToRestore.mapTo(HashSet()) { it.normalize() },
        targets,
        rigs,
        destinationByDate,
    )
}
