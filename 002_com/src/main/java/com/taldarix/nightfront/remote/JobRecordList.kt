package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * A list of job records.
 */
@Serializable
data class JobRecordList(
    val records: List<JobRecord>,
) {
    companion object {
        /**
         * Decode a `{"records": [...]}` body, applying
         * [StackDefaults.applyDefaults] to each element of `records`.
         * Non-object bodies are decoded straight from the string, and
         * objects without a `records` array are decoded unchanged.
         */
        fun fromJson(s: String): JobRecordList {
            val root = SettingsDiffer.json.parseToJsonElement(s)
            // A non-object root gets no defaults and is decoded from the original text.
            val asObj = root as? JsonObject ?: return SettingsDiffer.json.decodeFromString(
                serializer(), s,
            )
            // A missing or non-array `records` is decoded as-is, also without defaults.
            val recordsArr = asObj["records"] as? JsonArray
                ?: return SettingsDiffer.json.decodeFromJsonElement(serializer(), asObj)
            val patched = recordsArr.map { StackDefaults.applyDefaults(it) }
            // Adding the pair replaces the existing `records` entry and keeps every other key
            // unchanged.
            val newBody = asObj + ("records" to JsonArray(patched))
            return SettingsDiffer.json.decodeFromJsonElement(serializer(), JsonObject(newBody))
        }
    }
}
