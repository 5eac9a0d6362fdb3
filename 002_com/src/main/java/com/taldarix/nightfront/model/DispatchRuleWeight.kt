package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

/** A single rule's weight override. A rule absent from the config keeps its built-in weight. */
@Serializable
data class DispatchRuleWeight(
    val ruleId: String,
    val weight: Int,
)
