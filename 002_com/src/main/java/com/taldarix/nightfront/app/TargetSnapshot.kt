package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.FilterPlan
import com.taldarix.nightfront.model.TargetCategory
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of an imaging target: the [dso], its [filters], display settings
 * and optional motion, tail offset and observing window data.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class TargetSnapshot(
    val dso: DeepSkyObjectSnapshot,
    val filters: List<FilterPlan>,
    val displayName: String,
    val minimumImagingTimeMinutes: Int = 60,
    val rotationAngleDeg: Double = 0.0,
    val category: TargetCategory = TargetCategory.ACTIVE,
    val targetId: String? = null,
    // The following are only written when set.
    @EncodeDefault(EncodeDefault.Mode.NEVER) val motion: MotionConfig? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val tailOffset: TailOffsetConfig? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val windowStartUtc: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val windowEndUtc: String? = null,
)
