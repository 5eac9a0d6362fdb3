package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/** A blink rejection of one frame: the file name plus when it was rejected (UTC). */
@Serializable
data class BlinkRejection(val fileName: String, val rejectedAtUtc: String)
