package com.taldarix.nightfront.processing

import java.nio.file.Path

/** A frame staged at its library location, with its size, SHA-256, header, the [rung] that
 * staged it and the [collision] outcome, or null when there was none. */
data class StagedFrame(
    override val source: Path,
    val staged: Path,
    val sizeBytes: Long,
    val sha256: String,
    val header: FrameHeader,
    val rung: MoveMode,
    val collision: CollisionInfo?,
) : ImportResult
