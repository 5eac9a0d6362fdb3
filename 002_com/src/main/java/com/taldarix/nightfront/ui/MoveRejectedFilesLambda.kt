package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.MovePlanner
import java.nio.file.Files
import kotlin.jvm.internal.Ref

// Moves each file as its own operation (creating its target folder on
// demand); successes are counted, failures are noted with the file name.
internal class MoveRejectedFilesLambda(
    private val moves: List<MovePlanner.FrameMove>,
    private val moved: Ref.IntRef,
    private val failures: MutableList<String>,
) {
    suspend fun runSuspend() {
        for (move in moves) {
            // Each move is wrapped on its own, so one failure never stops the remaining moves.
            runCatching {
                // A target with no parent gets no folder created.
                move.to.parent?.let { Files.createDirectories(it) }
                // With no copy options, an existing target makes the move fail, and that is noted.
                Files.move(
                    move.from,
                    move.to,
                )
            }
                .onSuccess { moved.element++ }
                .onFailure { failures += "${move.from.fileName}: ${it.message ?: "could not be moved"}" }
        }
    }
}
