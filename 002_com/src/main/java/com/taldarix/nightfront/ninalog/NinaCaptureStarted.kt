/*
 * Log event recording exposure length in seconds and an optional filter name.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

data class NinaCaptureStarted(
    override val seq: Long,
    override val at: LocalDateTime,
    val exposureSec: Double,
    val filter: String?
) : NinaLogEvent
