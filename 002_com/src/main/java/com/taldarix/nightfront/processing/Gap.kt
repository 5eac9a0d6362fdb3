package com.taldarix.nightfront.processing

/**
 * A missing calibration master: its kind, the reason, and a brief
 * description.
 */
data class Gap(val kind: FrameKind, val reason: String, val brief: String = "no matching master ${kind.name.lowercase()}")
