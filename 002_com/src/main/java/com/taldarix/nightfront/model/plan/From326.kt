package com.taldarix.nightfront.model.plan

import kotlinx.serialization.Serializable

/** A plan document's content together with its version. */
@Serializable
data class From326(
    val version: Long,
    val content: String,
)
