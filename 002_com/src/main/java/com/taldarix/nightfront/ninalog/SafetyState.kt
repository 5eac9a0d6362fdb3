/*
 * Data class for a safety reading with safe and transition flags; generated equals and hashCode
 * are kept, and only toString is replaced.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDateTime

data class SafetyState(
    override val sequence: Long,
    override val timestamp: LocalDateTime,
    val safe: Boolean,
    val transition: Boolean,
) : NinaLogEvent {

    override fun toString(): String {
        return "NinaSafetyState" +
            "(seq=$sequence," +
            " at=$timestamp," +
            " safe=$safe," +
            " transition=$transition)"
    }
}
