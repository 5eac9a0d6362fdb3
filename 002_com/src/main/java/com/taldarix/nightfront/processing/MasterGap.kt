package com.taldarix.nightfront.processing

/** Why no master of [kind] fits a light group: the full [detail] and a [brief] for one-line summaries. */
data class MasterGap(val kind: FrameKind, val detail: String, val brief: String = detail)
