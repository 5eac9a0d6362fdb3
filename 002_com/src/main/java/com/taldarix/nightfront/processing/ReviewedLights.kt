package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * 已审阅的 light 帧名单：按 dateObs 毫秒值记录，附可选的审阅时间（UTC）。
 */
@Serializable
data class ReviewedLights(
    val dateObsMillis: List<Long> = emptyList(),
    val reviewedAtUtc: String? = null,
)
