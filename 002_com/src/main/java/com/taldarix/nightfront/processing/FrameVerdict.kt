package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * The verdict for one light frame.
 */
@Serializable
data class FrameVerdict(
    /** Path of the light frame. */
    val light: String,
    /** The group id this light belongs to. */
    val group: String,
    /** Optional filter name. */
    val filter: String? = null,
    val outcome: String,
    /** Optional; null when absent. */
    val leftAt: String? = null,
    /** Optional reason text; null when absent. */
    val reason: String? = null,
    /** Criterion breaches for this light; absent decodes to an empty list. */
    val breaches: List<CriterionBreach> = emptyList(),
    /** Optional per-criterion measurement; null when absent. */
    val measurement: FrameMeasurement? = null,
    /** This light's exposure time in seconds; null when absent. */
    val exposureSec: Double? = null,
) {
    /** The filename part of [light], split on both `/` and `\`. */
    val lightFileName: String get() = light.substringAfterLast('/').substringAfterLast('\\')

    /** The parsed [ProcessingOutcome]. */
    fun parseOutcome(): ProcessingOutcome = ProcessingOutcome.fromId(outcome)

    /** Replaces non-finite values across breaches / measurement / exposureSec with null. */
    fun withFiniteValues(): FrameVerdict {
        // NaN and both infinities become null, so every number left in the copy is either finite
        // or null.
        fun finiteOrNull(x: Double): Double? = if (x.isFinite()) x else null
        // Only the numeric fields are rewritten. The light, group, filter, outcome, leftAt and
        // reason fields carry over unchanged.
        return copy(
            breaches = breaches.map { b ->
                b.copy(measured = b.measured?.let(::finiteOrNull), limit = b.limit?.let(::finiteOrNull), groupMedian = b.groupMedian?.let(::finiteOrNull))
            },
            measurement = measurement?.let(::normalizeMeasurement),
            exposureSec = exposureSec?.let(::finiteOrNull),
        )
    }
}
