package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.ChannelPalette
import com.taldarix.nightfront.model.FilterRole
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Config-safe representation of a filter definition.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class FilterDefinitionConfig(
    val name: String,
    val role: FilterRole,
    val colorHex: String? = null,
    // Only written when set.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val astrobinFilterId: Int? = null,
) {
    /**
     * loadAll leaves astrobinFilterId null, so EncodeDefault NEVER keeps that key out of
     * serialized output. colorHex is copied from each entry and may be null. The list keeps the
     * order of the catalog's entries.
     */
    companion object {

        /** Builds a config for every filter in the catalog. */
        fun loadAll(): List<FilterDefinitionConfig> =
            ChannelPalette.channels.map { entry ->
                FilterDefinitionConfig(
                    name = entry.name,
                    role = entry.role,
                    colorHex = entry.colorHex,
                )
            }
    }
}
