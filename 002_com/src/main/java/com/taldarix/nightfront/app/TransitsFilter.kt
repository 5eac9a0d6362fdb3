/*
 * Holds a name plus an integer list, serializable through kotlinx.serialization.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Encoded keys follow property names, so renaming them changes the serialized form.
 */
@Serializable
data class TransitsFilter(
    val name: String,
    val listedExposures : List<Int>
    )
