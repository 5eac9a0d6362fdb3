package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldarix.nightfront.transit.PlanetElements

/**
 * Live discovery-session state. Each resolver can be overridden through the
 * constructor. Without an override it falls back to the matching
 * [PlanetElementsLookup] default.
 */
internal class SessionStore(
    private val snapshotFactoryOverride: (() -> DiscoveryDialogState)? = null,
    private val valueResolverOverride: ((String) -> Double?)? = null,
    private val elementsResolverOverride: ((String) -> PlanetElements?)? = null,
) {

    /** Active snapshot factory — defaults to [PlanetElementsLookup.sessionFactory]. */
    val snapshotFactory: () -> DiscoveryDialogState
        get() = snapshotFactoryOverride ?: PlanetElementsLookup.sessionFactory

    /** Value resolver — defaults to [PlanetElementsLookup.periodLookup]. */
    val valueResolver: (String) -> Double?
        get() = valueResolverOverride ?: PlanetElementsLookup.periodLookup

    /** Full-elements resolver — defaults to [PlanetElementsLookup.elementsLookup]. */
    val elementsResolver: (String) -> PlanetElements?
        get() = elementsResolverOverride ?: PlanetElementsLookup.elementsLookup

    /** Cached values keyed by name. Not cleared by [reset]. */
    var values: Map<String, Double> = emptyMap()

    /**
     * Currently selected keys. Held in Compose state so readers recompose
     * when it changes.
     */
    var selectedSet: Set<String> by mutableStateOf(emptySet())

    /** Labels keyed by name, held in Compose state. Cleared by [reset]. */
    var labels: Map<String, String> by mutableStateOf(emptyMap())

    /** Group memberships keyed by group name, held in Compose state. Cleared by [reset]. */
    var groups: Map<String, List<String>> by mutableStateOf(emptyMap())

    /** Revision counter. Volatile so that writes from another thread are visible. */
    @Volatile
    var revisionCount: Int = 0

    /** Number of [reset] calls. */
    @Volatile
    var resetCount: Int = 0
        /**
         * Private setter, so only reset() changes the count and it equals the number of reset
         * calls on this instance.
         */
        private set

    /**
     * Bumps [resetCount] and clears the selection, labels and groups.
     * [values] is kept.
     */
    fun reset() {
        // reset leaves revisionCount untouched, and values keeps its cached entries.
        resetCount++
        selectedSet = emptySet()
        // Replacing the map is what Compose state sees as a change. With the default structural
        // equality policy, writing an empty map over an already empty one does not count as a
        // change.
        labels = emptyMap()
        groups = emptyMap()
    }
}
