package com.taldarix.nightfront.processing

data class UsedMasters(
    val flat: FrameHeader?,
    val dark: FrameHeader?,
    val bias: FrameHeader?,
    ) {
    fun toRecordedMasters(): RecordedMasters {
        return RecordedMasters(
            flat = flat?.let { MasterId.fromFileInfo(it) },
            dark = dark?.let { MasterId.fromFileInfo(it) },
            bias = bias?.let { MasterId.fromFileInfo(it) },
        )
    }

    companion object {
        /** Pure: the masters that will be used, taken from the wired members; bias only when there is no dark header. */
        fun fromPlan(association: Association): UsedMasters {
            // Only the dark header decides whether bias is used. A dark association with no master
            // still lets the bias header through.
            val dark = association.dark?.master?.header
            return UsedMasters(
                flat = association.flat?.master?.header,
                dark = dark,
                bias = if (dark == null) association.bias?.master?.header else null,
            )
        }
    }
}
