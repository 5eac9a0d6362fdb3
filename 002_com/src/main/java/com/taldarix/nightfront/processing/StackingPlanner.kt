package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * The stage sequence and its dependency graph.
 *
 * A stack is a list of plan rows. Each knows which earlier outputs it [PiStackStep.requires]
 * and which JSON spec and .js script it produces.
 */
internal object StackingPlanner {

    /**
     * The full stage sequence for the session's active stages and per-target settings. Per-filter
     * stages repeat for each filter. Pure plan construction.
     */
    fun buildSteps(
            filters: List<String>,
            settings: StackingSettings,
            scriptsDirectory: Path,
            debayer: Boolean,
    ): List<PiStackStep> {
        val steps = mutableListOf<PiStackStep>()
        fun add(
                stage: PipelineStage,
                kind: String,
                filter: String? = null,
                blockers: Set<Blocker> = emptySet()
        ) {
            // For kind "integrate" and filter "Ha" the files are integrate-Ha.js and
            // integrate-Ha.json. Unfiltered stages use the kind alone, so each appears once per
            // plan.
            val base = if (filter == null) kind else "$kind-$filter"
            val label = if (filter == null) stage.label else "${stage.label} — $filter"
            steps +=
                    PiStackStep(
                            stage = stage,
                            label = label,
                            filter = filter,
                            scriptPath = scriptsDirectory.resolve("$base.js"),
                            resultPath = scriptsDirectory.resolve("$base.json"),
                            requires = blockers,
                    )
        }

        // Rows are appended in sequence. Each row's blockers name outputs produced by rows added
        // before it.
        add(PipelineStage.MEASURE, "measure")
        add(PipelineStage.SELECT_FRAMES, "select-frames", blockers = setOf(Blocker.MEASUREMENTS))
        if (debayer) {
            add(
                    PipelineStage.DEBAYER,
                    "debayer",
                    blockers = setOf(Blocker.REFERENCE_LIGHT),
            )
        }
        // With debayering, registration also needs the debayered reference light.
        val registerBlockers =
                if (debayer) {
                    setOf(Blocker.REFERENCE_LIGHT, Blocker.DEBAYERED_REFERENCE)
                } else {
                    setOf(Blocker.REFERENCE_LIGHT)
                }
        add(PipelineStage.REGISTER, "register", blockers = registerBlockers)
        if (settings.shouldNormalize()) {
            // For each filter, its reference row is added ahead of its normalize row.
            filters.forEach {
                add(
                        PipelineStage.NORMALIZE_REFERENCE,
                        "ln-reference",
                        it,
                        setOf(Blocker.REGISTERED_FRAMES, Blocker.MEASUREMENTS)
                )
                add(
                        PipelineStage.NORMALIZE,
                        "normalize",
                        it,
                        setOf(Blocker.REGISTERED_FRAMES, Blocker.NORMALIZATION_REFERENCE)
                )
            }
        }
        // Every INTEGRATE row shares this one mutable set. It is complete before the loop and must
        // not change afterwards.
        val integrateBlockers = mutableSetOf(Blocker.REGISTERED_FRAMES)
        if (settings.shouldNormalize()) integrateBlockers += Blocker.NORMALIZATION_DATA
        if (settings.drizzle) integrateBlockers += Blocker.DRIZZLE_DATA
        // An empty filter list adds no integration rows.
        filters.forEach { add(PipelineStage.INTEGRATE, "integrate", it, integrateBlockers) }
        if (settings.drizzle) {
            val drizzleBlockers = mutableSetOf(Blocker.DRIZZLE_DATA, Blocker.MASTERS)
            if (settings.shouldNormalize()) drizzleBlockers += Blocker.NORMALIZATION_DATA
            filters.forEach { add(PipelineStage.DRIZZLE_INTEGRATE, "drizzle", it, drizzleBlockers) }
        }
        if (settings.autocrop) {
            add(
                    PipelineStage.AUTOCROP,
                    "autocrop",
                    blockers = setOf(Blocker.MASTERS, Blocker.REJECTION_MAPS),
            )
        }
        return steps
    }

    /**
     * What would have to be re-created before [step] could run again — the inputs whose in-memory
     * outputs are absent from [context]. Empty means the step is runnable right now.
     */
    fun missingOutputs(step: PiStackStep, context: PiStackContext): List<Blocker> =
            step.requires.filter { blocker ->
                when (blocker) {
                    Blocker.MEASUREMENTS -> context.measurements.isEmpty()
                    Blocker.REFERENCE_LIGHT -> context.referenceLight == null
                    // Both the reference light and the debayered entry keyed by it must be
                    // present.
                    Blocker.DEBAYERED_REFERENCE ->
                            context.referenceLight == null ||
                                    context.debayeredByInput[context.referenceLight] == null
                    Blocker.REGISTERED_FRAMES -> context.registered.isEmpty()
                    Blocker.REGISTERED_REFERENCE -> context.registeredReference == null
                    // A step without a filter is always blocked here.
                    Blocker.NORMALIZATION_REFERENCE ->
                            step.filter == null ||
                                    context.normalizationReferences[step.filter] == null
                    // Presence is filter-scoped: other filters' records in a shared context must
                    // not satisfy this filter's step.
                    Blocker.NORMALIZATION_DATA -> {
                        // This filter's lights are mapped to their registered outputs. Lights with
                        // no registered entry are dropped.
                        val filterLights =
                                context.framesByFilter[step.filter].orEmpty().mapNotNull {
                                    context.registeredByInput[it]
                                }
                        // A filterless step always counts as missing. Otherwise, one normalized
                        // registered light of this filter is enough.
                        step.filter == null ||
                                filterLights.none { it in context.normalizationData }
                    }
                    Blocker.DRIZZLE_DATA -> context.drizzleData.isEmpty()
                    Blocker.MASTERS -> context.masters.isEmpty()
                    Blocker.REJECTION_MAPS -> context.rejectionMaps.isEmpty()
                }
            }

    /** Whether [settings] selects autocrop. Base mapping. */
    fun needsAutocrop(settings: StackingSettings): Boolean = settings.autocrop

    /**
     * Whether [settings] selects Drizzle on data that can deliver it: calibrated CFA frames or
     * debayered data.
     */
    fun needsDrizzle(
        settings: StackingSettings,
        source: PixelSource,
        debayered: Boolean,
    ): Boolean =
        settings.drizzle && (source == PixelSource.CALIBRATED_CFA || debayered)

    /**
     * Returns the single filter shared by all [filters] after trimming and upper-casing, or null
     * if the list is empty, any entry is missing or blank, or the entries differ.
     */
    fun commonFilter(filters: List<String?>): String? {
        // [" ha", "HA "] gives "HA". ["Ha", null] and ["Ha", "OIII"] both give null.
        val normalized =
                filters.map { it?.trim()?.uppercase()?.takeIf { filter -> filter.isNotEmpty() } }
        return if (normalized.isEmpty() || normalized.any { it == null }) null
        else normalized.filterNotNull().distinct().singleOrNull()
    }
}
