/*
 * Log event recording that an image was saved, with its path.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

data class NinaImageSaved(
    override val seq: Long,
    override val at: LocalDateTime,
    val path: String
) : NinaLogEvent
