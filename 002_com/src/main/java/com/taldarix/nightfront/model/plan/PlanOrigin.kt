package com.taldarix.nightfront.model.plan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Describes how a variant came to exist.
 *
 * A variant is one of:
 *
 * - [Generated] — produced for a named strategy.
 * - [FromFrontPoint] — materialized from a front point.
 * - [Blank] — a blank plan with no parent.
 * - [DuplicateOf] — a copy of another variant.
 */
@Serializable
sealed interface PlanOrigin {

    /** Produced for [strategyId] at [generatedAtUtc] from inputs with [inputsFingerprint]. */
    @Serializable
    @SerialName("generated")
    data class Generated(
        val strategyId: String,
        val generatedAtUtc: String,
        val inputsFingerprint: String,
    ) : PlanOrigin

    /** Materialized from a front point with the given [utilization] and [quality]. */
    @Serializable
    @SerialName("fromFrontPoint")
    data class FromFrontPoint(
        val utilization: Double,
        val quality: Double,
    ) : PlanOrigin

    /** A blank plan with no parent variant. */
    @Serializable
    @SerialName("blank")
    data object Blank : PlanOrigin

    /** A copy of the variant [variantId]. */
    @Serializable
    @SerialName("duplicateOf")
    data class DuplicateOf(val variantId: String) : PlanOrigin
}
