package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.ProjectMerger
import java.nio.file.Files
import java.nio.file.Path

/**
 * Carries out a planned merge's moves one at a time. Each moved source is
 * recorded in [moved]. Each failed move is recorded in [failures], named
 * by its file.
 */
internal class FileMover(
    private val merged: ProjectMerger.MergeResult.Merge,
    private val moved: MutableSet<Path>,
    private val failures: MutableList<String>,
) {
    suspend fun runSuspend() {
        for (move in merged.moves) {
            // A failed move is recorded, and the loop goes on with the next move.
            runCatching {
                // A target with no parent skips directory creation. Directories that already exist
                // are left as they are.
                move.to.parent?.let(Files::createDirectories)
                Files.move(move.from, move.to)
            }.onSuccess {
                // Only moves that actually happened are recorded.
                moved.add(move.from)
            }.onFailure {
                failures += "${move.from.fileName}: ${it.message ?: "could not be moved"}"
            }
        }
    }
}
