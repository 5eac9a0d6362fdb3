/*
 * Data class marking a sky flat run start with only sequence and timestamp; toString is
 * overridden.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

data class SkyFlatRunStarted(
    override val sequence: Long,
    override val timestamp: LocalDateTime,
) : NinaLogEvent {

    override fun toString(): String {
        return "NinaSkyFlatRunStarted" +
            "(seq=$sequence," +
            " at=$timestamp)"
    }
}
