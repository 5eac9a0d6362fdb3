package com.taldarix.nightfront.processing

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** One integrated master: unit ► [paths] on disk plus the light set it was built over. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class StackedMaster(
    val unit: StackUnit,
    val paths: List<String>,
    val ranOver: List<Long>,
    val integrated: List<Long>,
    val form: String? = null,
    val drizzle: Boolean = false,
    val stackedAtUtc: String? = null,
    // Integer resampling factor; left out of the output while it is the default 1.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val integerResample: Int = 1,
)
