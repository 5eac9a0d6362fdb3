package com.taldarix.nightfront.model

import kotlin.math.min

/**
 * Display label for a [Target]. Mosaic panels carry a per-panel
 * [Target.panelLabel]; other targets fall back to [Target.displayName].
 */
val Target.displayLabel: String
    get() = panelLabel ?: displayName

/**
 * Per-panel label naming convention: full-mosaic name + " Panel N".
 */
fun mosaicPanelLabel(mosaicName: String, slotIndex: Int): String =
    "$mosaicName Panel $slotIndex"

/**
 * Mosaic-less fallback label: "Panel N".
 */
fun panelLabel(slotIndex: Int): String = "Panel $slotIndex"

/**
 * Integration completion as a 0.0–1.0 fraction: the filter-plan-weighted share
 * of needed subframes already captured. Each filter plan's captured count is
 * capped at its own total, so an over-captured plan contributes at most its
 * full share and can't inflate another filter's progress. Returns 0.0 for a
 * target with no planned subframes.
 */
fun completionFraction(target: Target): Double {
    val total = target.filters.sumOf { it.plannedSubframes }
    // Returns early for no filters or no planned subframes, avoiding division by zero.
    if (total == 0) return 0.0
    // Capping per plan: 15 captured of 10 plus 0 of 10 gives 10/20 = 0.5, not 0.75.
    val captured = target.filters.sumOf { min(it.acceptedSubframes, it.plannedSubframes) }
    return captured.toDouble() / total
}
