/*
 * Holds a copied plan as a serializable store record, tagged "plan-copy", with the content hash,
 * source and copy names, night and timestamps.
 */
package com.taldarix.nightfront.ninalog

import java.time.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("plan-copy")
data class StoredPlanCopy(
    val sha256: String,
    val sourceName: String,
    val copyName: String,
    val night: String,
    val writtenAtLocal: String? = null,
    val copiedAtUtc: String,
) : OverheadStoreRecord {
    /**
     * Parses the night again on each access as an ISO date such as 2024-03-15, and throws if the
     * text is malformed.
     */
    val nightDate: LocalDate get() = LocalDate.parse(night)
}
