package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * A breach of a named criterion, with the measured value, the limit and the group median, each
 * optional.
 */
@Serializable
data class CriterionBreach(
    val criterion: String,
    val measured: Double? = null,
    val limit: Double? = null,
    val groupMedian: Double? = null,
) {
    /** The typed category this breach belongs to, looked up from [criterion]. */
    fun category(): FrameStatistic = FrameStatistic.fromCriterion(criterion)
}
