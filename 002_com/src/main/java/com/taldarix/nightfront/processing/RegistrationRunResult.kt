package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * 多帧配准一次运行的结果：版本号、起止时间、可选的参考帧 [referenceFrame]、逐帧结果 [frames]，
 * 以及可选的 [error]、[notes]、[executed] 与 [console] 输出。
 */
@Serializable
data class RegistrationRunResult(
    val version: Int,
    val startedAt: String?,
    val finishedAt: String?,
    val referenceFrame: String? = null,
    val frames: List<RegisteredFrame> = emptyList(),
    val error: String? = null,
    val notes: List<String> = emptyList(),
    val executed: Boolean? = null,
    val console: String? = null,
)
