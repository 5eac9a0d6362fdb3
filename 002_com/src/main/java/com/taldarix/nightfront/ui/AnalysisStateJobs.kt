package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.Planner
import com.taldarix.nightfront.app.ReplicationSettings
import com.taldarix.nightfront.app.TailOffsetRules
import com.taldarix.nightfront.app.TargetConfig
import com.taldarix.nightfront.app.clampProduct
import com.taldarix.nightfront.catalog.SimbadResolver
import com.taldarix.nightfront.model.DeepSkyObject
import com.taldarix.nightfront.model.ImagingSession
import com.taldarix.nightfront.model.seasonal.SeasonalHorizon
import com.taldarix.nightfront.planning.allocation.GaResult
import com.taldarix.nightfront.planning.allocation.SeasonalGaRunner
import com.taldarix.nightfront.scheduler.FeasibilityCalculator
import com.taldarix.nightfront.scheduler.FeasibilityReport
import com.taldarix.nightfront.scheduler.GaSolveResult
import com.taldarix.nightfront.scheduler.SearchEffort
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Bound callable reference to hostVisitRows on the given owner, taking one String and
 * returning the visit rows for it.
 */
class HostVisitRowsRef internal constructor(
    owner: AnalysisState,
) : FunctionReferenceImpl(1, owner, AnalysisState::class.java, "hostVisitRows", "hostVisitRows\$com_taldarix_NightFront(Ljava/lang/String;)Ljava/util/List;", 0), (String) -> List<VisitRowDraft> {
    override fun invoke(p1: String): List<VisitRowDraft> = (receiver as AnalysisState).hostVisitRows(p1)
}

/**
 * Imports each target on its own: an exception or an unresolvable target adds it to failures,
 * and the remaining targets are still processed.
 */
class RebuildTargets internal constructor(
    private val targets: List<TargetConfig>,
    private val analysis: AnalysisState,
    private val failures: MutableList<TargetConfig>,
    private val resolver: SimbadResolver,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(
        scope: CoroutineScope,
    ) {
        // Targets are added to plannedTargets in input order, except those that failed.
        for (target in targets) {
            runCatching<Unit> {
                val elements = target.orbitElements
                val resolved: DeepSkyObject = if (elements != null) {
                    // A null orbit means the elements could not be turned into an orbit, so
                    // the target counts as failed.
                    val orbit = Planner.buildOrbit(elements, analysis.location).first
                    if (orbit == null) {
                        failures.add(target)
                        // Leaves only this target's block, so onFailure is not triggered and
                        // the target is recorded once.
                        return@runCatching
                    }
                    Planner.describeTarget(
                        target.name,
                        target.category,
                        target.catalogNumber,
                        target.objectType,
                        target.feetOfLightExclusion,
                        target.windows,
                        elements,
                        orbit,
                        analysis.nowEpochSecond(),
                    )
                } else {
                    // Fixed coordinates are used only when both ra and dec are present; with
                    // just one of them the target falls through to a name lookup.
                    val ra = target.ra
                    val dec = target.dec
                    if (ra != null && dec != null) {
                        DeepSkyObject(
                            target.category ?: if (target.isUserDefined) "USER" else "SIMBAD",
                            target.catalogNumber ?: 0,
                            target.name ?: target.simbadId ?: "Manual Target",
                            ra,
                            dec,
                            target.objectType ?: if (target.isUserDefined) "USER" else "",
                            target.feetOfLightExclusion,
                            target.windows,
                            target.simbadId,
                        )
                    } else {
                        // Reached only when there are no orbit elements and no complete
                        // coordinates. A null result is recorded as a failure.
                        resolver.resolve(target.lookupName) ?: run {
                            failures.add(target)
                            return@runCatching
                        }
                    }
                }

                // Display name precedence is the configured name, then the SIMBAD id, then the
                // resolved object's name.
                val displayName = target.name ?: resolved.simbadId ?: resolved.name
                val label = target.label
                val planned = if (label != null) {
                    PlannedTarget(resolved, displayName, label)
                } else {
                    PlannedTarget(resolved, displayName)
                }
                planned.priority = target.priority
                planned.isActive = target.isActive
                planned.notes = target.notes
                planned.minAltitude = target.minAltitude
                planned.mosaic = target.mosaic
                planned.group = target.group
                planned.startDate = target.startDate
                planned.endDate = target.endDate
                planned.rotation = target.rotation
                planned.color = target.color
                planned.horizonProfile = target.horizonProfile
                planned.orbitElements = target.orbitElements
                planned.cameraProfile = target.cameraProfile
                planned.telescopeProfile = target.telescopeProfile
                planned.objectType = target.objectType
                planned.tailOffset = target.tailOffset
                // A tail offset warning is only printed and never rejects the target. Printing
                // errors are swallowed so they cannot fail the import.
                TailOffsetRules.validate(displayName, target.orbitElements, target.tailOffset)?.let { warning ->
                    runCatching { System.err.println("NightFront: warning: $warning") }
                }
                planned.tags = target.tags
                planned.lastImaged = target.lastImaged

                // When a preset name is set, target.filters is ignored. An unknown preset name
                // leaves the target with no exposures, but it is still imported.
                if (target.filterPresetName != null) {
                    analysis.filterPresets.firstOrNull { it.name == target.filterPresetName }?.let { preset ->
                        planned.exposures.addAll(analysis.exposuresFor(preset))
                    }
                } else {
                    for (config in target.filters) {
                        // Without an explicit frame count, derive it from the planned hours.
                        val frames = config.frameOverride
                            ?: if (config.hours > 0.0 && config.frames <= 0) {
                                (config.hours * 3600 / config.exposureSeconds.coerceAtLeast(1)).toInt().coerceAtLeast(1)
                            } else {
                                // An explicit frame count wins over hours, and negative counts
                                // become 0.
                                config.frames.coerceAtLeast(0)
                            }
                        planned.exposures.add(
                            FilterExposure(
                                config.filter,
                                frames,
                                config.completedFrames.coerceAtLeast(0),
                                config.exposureSeconds,
                                config.gain,
                                config.offset,
                                config.binning,
                                config.temperature,
                                clampProduct(config.plannedSeconds, frames, config.exposureSeconds),
                                clampProduct(config.completedSeconds, config.completedFrames.coerceAtLeast(0), config.exposureSeconds),
                                config.dither,
                                config.order,
                                null,
                            ),
                        )
                    }
                }
                // Added only after every field is set, so a target that throws partway through
                // never appears here.
                analysis.plannedTargets.add(planned)
            }.onFailure {
                failures.add(target)
            }
        }
        // Stores a copy, so later changes to the failures list do not alter the published
        // result.
        analysis.failedTargets = failures.toList()
        analysis.pendingImports = emptyList()
        analysis.isImporting = false
        // Called after the import flags are reset, so the callback sees the finished state.
        analysis.onTargetsImported()
    }
}
