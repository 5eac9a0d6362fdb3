/*
 * Names each state a survey's tile-cache build can be in, from not linked or not needed through a
 * missing, changed or unreadable original, not built and fetching, to building and ready. Some
 * states carry the path, dimension check, failure details or tile counts behind them.
 */
package com.taldarix.nightfront.skymap

/**
 * State of a survey's tile-cache build. Only [Building] and [Ready] are usable.
 */
internal sealed interface TileBuildState {
    /**
     * Any state that does not override this counts as unusable, so a new state added without an
     * override is unusable by default.
     */
    val isUsable: Boolean get() = false

    data object NotLinked : TileBuildState
    data object NotNeeded : TileBuildState
    data class OriginalMissing(val path: String) : TileBuildState
    data class OriginalChanged(val dimensionsMatch: Boolean) : TileBuildState
    data class Unreadable(val kind: FailureKind, val reason: String) : TileBuildState
    data object NotBuilt : TileBuildState
    data object Fetching : TileBuildState
    data class Building(
        val tilesWritten: Int,
        val tilesTotal: Int,
    ) : TileBuildState {
        override val isUsable: Boolean get() = true
    }

    data object Ready : TileBuildState {
        override val isUsable: Boolean get() = true
    }
}
