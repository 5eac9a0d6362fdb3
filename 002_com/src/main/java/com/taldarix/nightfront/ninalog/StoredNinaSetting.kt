package com.taldarix.nightfront.ninalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One setting value recorded by NINA.
 *
 * @property setting the setting's name
 * @property value the value recorded, verbatim
 * @property night day the value appeared, "yyyy-MM-dd"
 * @property firstAtUtc ISO-8601 instant the value was first seen
 * @property lastAtUtc ISO-8601 instant the value was last seen
 * @property count how often the value was seen
 */
@Serializable
@SerialName("nina-setting")
data class StoredNinaSetting(
    val setting: String,
    val value: String,
    val night: String,
    val firstAtUtc: String,
    val lastAtUtc: String,
    val count: Int,
) : OverheadStoreRecord {
    /** Dedup identity: one row per (setting, night, value). */
    val key: String get() = "$setting|$night|$value"
}
