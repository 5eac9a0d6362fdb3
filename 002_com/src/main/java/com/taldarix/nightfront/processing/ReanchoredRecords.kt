package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Records kept after re-anchoring, plus how many of them moved.
 */
data class ReanchoredRecords<V>(
    val recorded: Map<Path, V>,
    val movedCount: Int,
)
