package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.ChannelPalette
import com.taldarix.nightfront.model.FilterRole
import kotlinx.serialization.Serializable

/** A filter definition: name, role, display colour and optional AstroBin filter id. */
@Serializable
data class FilterDefinitionConfig(
    val name: String,
    val role: FilterRole,
    val colorHex: String? = null,
    val astrobinFilterId: Int? = null,
) {
    /**
     * Each call builds a new list from ChannelPalette.channels, so order and count follow the
     * palette; astrobinFilterId stays null.
     */
    companion object {
        /** One definition per palette channel, without an AstroBin filter id. */
        fun loadAll(): List<FilterDefinitionConfig> =
            ChannelPalette.channels.map { FilterDefinitionConfig(it.name, it.role, it.colorHex) }
    }
}
