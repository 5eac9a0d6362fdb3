/*
 * Holds a PHD2 scan as a serializable store record, tagged "phd2-scan", with its UTC time and a
 * list of nights that defaults to empty.
 */
package com.taldarix.nightfront.ninalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("phd2-scan")
data class StoredPhd2Scan(
    val atUtc: String,
    val nights: List<String> = emptyList(),
) : OverheadStoreRecord
