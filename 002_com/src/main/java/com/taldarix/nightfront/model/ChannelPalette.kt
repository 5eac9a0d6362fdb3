package com.taldarix.nightfront.model

/**
 * Canned compositing channel defaults, with their roles and colors.
 */
object ChannelPalette {
    /** Canned default colors for the common compositing channels, one '#RRGGBB' literal per entry. */
    val channels: List<FilterDefinition> = listOf(
        FilterDefinition("L",    FilterRole.LUMINANCE,  "#BBBBBB"),
        FilterDefinition("R",    FilterRole.BROADBAND,  "#FF5555"),
        FilterDefinition("G",    FilterRole.BROADBAND,  "#55BB55"),
        FilterDefinition("B",    FilterRole.BROADBAND,  "#5599FF"),
        FilterDefinition("Ha",   FilterRole.NARROWBAND, "#FF8800"),
        FilterDefinition("OIII", FilterRole.NARROWBAND, "#00CCCC"),
        FilterDefinition("SII",  FilterRole.NARROWBAND, "#AA55CC"),
    )

    /** Channel name -> role, derived once from [channels]. */
    val channelsByName: Map<String, FilterRole> by lazy {
        // associate keeps the last entry for a repeated name. The names in channels are distinct,
        // so each channel keeps its own role.
        channels.associate { it.name to it.role }
    }
}
