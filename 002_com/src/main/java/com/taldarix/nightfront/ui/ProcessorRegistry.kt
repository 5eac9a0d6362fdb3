package com.taldarix.nightfront.ui

import co.touchlab.kermit.Logger
import java.lang.ref.WeakReference
import java.util.Collections

/** Weakly held registry of live [BlinkReviewer]s that can be triggered from outside composition. */
object ProcessorRegistry {
    /**
     * Weak references let a reviewer be collected once nothing else holds it. Iterating a
     * synchronized list still needs the explicit lock, which every use here takes.
     */
    private val entries = Collections.synchronizedList(mutableListOf<WeakReference<BlinkReviewer>>())

    fun register(reviewer: BlinkReviewer) {
        synchronized(entries) {
            // Cleared references are pruned on each register, so dead entries don't pile up.
            entries.removeAll { it.get() == null }
            entries.add(WeakReference(reviewer))
        }
    }

    /**
     * Returns strong references taken under the lock. Callers act on the copy, so reviewer
     * callbacks run without holding the lock.
     */
    fun snapshot(): List<BlinkReviewer> = synchronized(entries) {
        entries.removeAll { it.get() == null }
        entries.mapNotNull { it.get() }
    }

    fun refreshAll() {
        snapshot().forEach { it.refresh() }
    }

    /** Runs each [BlinkReviewer], logging and skipping any that throws. */
    fun runAllSafely() {
        snapshot().forEach { reviewer ->
            try {
                reviewer.runSafely()
            } catch (th: Exception) {
                Logger.withTag("ProcessingState").e(th) { "The folder-layout trigger did not re-fire after the run lock was released" }
            }
        }
    }

    /** Refreshes each [BlinkReviewer] whose [BlinkReviewer.accepts] matches [state]. */
    fun runMatching(state: AnalysisState) {
        snapshot().filter { it.accepts(state) }.forEach { it.refreshMatching() }
    }

    /** Matches by [ImagingSystemRef.systemId] when [system] has one, or by the normalized [ImagingSystemRef.systemName] when that is non-empty. */
    fun applyMatching(system: ImagingSystemRef) {
        val key = ProcessingSettingsStore.normalizeKey(system.systemName)
        snapshot().filter { reviewer ->
            val other = reviewer.getSystem()
            // A null id never matches by id, and an empty normalized name never matches by name.
            // So a system with neither matches no reviewer.
            val byId = system.systemId != null && other.systemId == system.systemId
            val byName = key.isNotEmpty() && ProcessingSettingsStore.normalizeKey(other.systemName) == key
            byId || byName
        }.forEach { it.applyMatching() }
    }
}
