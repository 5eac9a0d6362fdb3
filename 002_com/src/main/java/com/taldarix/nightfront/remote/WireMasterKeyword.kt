/*
 * Converts keyword entries between the script writer's MasterKeyword type and a serializable wire
 * form, copying name, value and comment field for field in both directions.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.PixInsightScriptWriter
import kotlinx.serialization.Serializable

/** Wire form of a [PixInsightScriptWriter.MasterKeyword]. */
@Serializable
data class WireMasterKeyword(
    val name: String,
    val value: String,
    val comment: String,
) {
    fun toEntry(): PixInsightScriptWriter.MasterKeyword =
        PixInsightScriptWriter.MasterKeyword(name, value, comment)

    companion object {
        // Builds the wire form before serialization, and toEntry reverses it.
        fun fromEntry(entry: PixInsightScriptWriter.MasterKeyword): WireMasterKeyword =
            WireMasterKeyword(entry.name, entry.value, entry.comment)
    }
}
