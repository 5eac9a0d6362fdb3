/*
 * Data class pairing a site's latitude and longitude with a LocalDate for the night, plus sequence
 * and timestamp; generated equality is kept and toString is replaced.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import java.time.LocalDateTime

data class SiteStatement(
    override val sequence: Long,
    override val timestamp: LocalDateTime,
    val latitude: Double,
    val longitude: Double,
    val night: LocalDate,
) : NinaLogEvent {

    override fun toString(): String {
        return "NinaSiteStatement" +
            "(seq=$sequence," +
            " at=$timestamp," +
            " latitude=$latitude," +
            " longitude=$longitude," +
            " night=$night)"
    }
}
