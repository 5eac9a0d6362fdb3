/*
 * Runs a discovery check for one named target on the IO dispatcher and hands the outcome to the
 * owning ConfigTargetList. It seeds a mutable motion reference and runs a DiscoveryAttemptLambda
 * with it. Afterwards it passes the possibly updated motion to applyCheckResult. Cancellation
 * removes the pending entry and propagates, and any other exception becomes a NotChecked result.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.astro.CatalogEntry
import com.taldarix.nightfront.astro.StellarMotion
import com.taldarix.nightfront.discovery.CheckResult
import com.taldarix.nightfront.transit.PlanetElements
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

internal class DiscoveryJob(
    private val motion: StellarMotion?,
    private val owner: ConfigTargetList,
    private val name: String,
    private val catalogId: String,
    private val slot: Int,
    private val raDeg: Double,
    private val decDeg: Double,
    private val radiusDeg: Double,
    private val savedDelay: Double?,
    private val savedHandle: String?,
    private val fallbackDelay: Double?,
    private val coords: Pair<Double, Double>?,
    private val elementsLookup: ((String) -> PlanetElements?)?,
    private val dialogProvider: () -> DiscoveryDialogState,
    private val searchRa: Double,
    private val searchDec: Double,
    private val bounds: CatalogEntry.Bounds?,
    private val parseNumber: ((String) -> Double?)?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The reference lets the attempt replace the motion, and the final call reads the update
        // back.
        val motionRef =
            kotlin.jvm.internal.Ref
                .ObjectRef<StellarMotion?>()
        motionRef.element = motion
        val result: CheckResult =
            try {
                withContext(kotlinx.coroutines.Dispatchers.IO) {
                    DiscoveryAttemptLambda(
                        savedDelay,
                        savedHandle,
                        fallbackDelay,
                        motionRef,
                        coords,
                        elementsLookup,
                        dialogProvider,
                        searchRa,
                        searchDec,
                        raDeg,
                        bounds,
                        decDeg,
                        radiusDeg,
                        parseNumber,
                    ).invoke()
                }
            } catch (e: CancellationException) {
                // Cancellation skips applyCheckResult, so the name leaves the pending set here
                // before the exception is rethrown.
                owner.pendingChecks.value = owner.pendingChecks.value - name
                throw e
            } catch (e: Exception) {
                // This catch must follow the cancellation one, because CancellationException is
                // itself an Exception. The message falls back to the class name, then to fixed
                // text.
                CheckResult.NotChecked(e.message ?: e::class.simpleName ?: "the check failed")
            }
        owner.applyCheckResult(name, catalogId, slot, raDeg, decDeg, radiusDeg, result, motionRef.element)
    }
}
