/*
 * Runs one discovery search as a suspend function. It settles the delay, fills the motion
 * reference if it is still empty, then asks DiscoverySearch for candidates from the dialog state's
 * discovery result. The reference is shared with the caller, so any motion resolved here stays
 * visible after invoke returns.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.astro.StellarMotion
import com.taldarix.nightfront.discovery.CheckResult
import com.taldarix.nightfront.discovery.DiscoverySearch
import com.taldarix.nightfront.transit.PlanetElements

internal class DiscoveryAttemptLambda(
    private val savedDelay: Double?,
    private val savedHandle: String?,
    private val fallbackDelay: Double?,
    private val motionRef: kotlin.jvm.internal.Ref.ObjectRef<StellarMotion?>,
    private val coords: Pair<Double, Double>?,
    private val elementsLookup: ((String) -> PlanetElements?)?,
    private val dialogProvider: () -> DiscoveryDialogState,
    private val searchRa: Double,
    private val searchDec: Double,
    private val searchRadius: Double,
    private val bounds: CatalogEntry.Bounds?,
    private val startOffset: Double,
    private val endOffset: Double,
    private val parseNumber: ((String) -> Double?)?,
) : suspend () -> CheckResult {
    /**
     * Example: with no saved delay and a handle that parseNumber reads as 2.5, the delay is 2.5. A
     * handle that parses to NaN, throws, or has no parser falls through to fallbackDelay.
     */
    override suspend fun invoke(): CheckResult {
        // The saved delay wins; else the handle parsed to a finite number; else the fallback.
        val delay =
            savedDelay
                ?: savedHandle?.let { h ->
                    runCatching { parseNumber?.invoke(h) }.getOrNull()
                        ?.takeIf { it.isFinite() }
                }
                ?: fallbackDelay
        // Resolve the motion from the looked-up elements when none is known yet;
        // a failed lookup just passes no elements, never a crash.
        if (motionRef.element == null && coords != null && savedHandle != null && elementsLookup != null) {
            val elements = kotlin.runCatching { elementsLookup(savedHandle) }.getOrNull()
            motionRef.element = ElementsResolver.findCloseApproach(elements, coords.first, coords.second)
        }
        // The dialog state is fetched once per attempt, after the motion is settled.
        val ctx =
            dialogProvider()
        return try {
            DiscoverySearch.findCandidates(
                ctx.discoveryResult,
                searchRa,
                searchDec,
                searchRadius,
                delay,
                bounds,
                startOffset,
                endOffset,
                motionRef.element,
            )
        } finally {
            // This runs whether findCandidates returns or throws, so the dialog is dismissed on
            // every path that reached the try.
            ctx.onDismiss()
        }
    }
}
