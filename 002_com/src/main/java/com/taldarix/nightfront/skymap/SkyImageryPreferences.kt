package com.taldarix.nightfront.skymap

import kotlinx.serialization.Serializable

/**
 * The user's choices for the Sky Map's background imagery: which catalog is shown, which are
 * turned off, the catalogs added by the user, their order and the cache caps.
 */
@Serializable
data class SkyImageryPreferences(
    /** Id of the shown layer, or null when none is set. */
    val shown: String? = null,
    /** Ids of the layers turned off. */
    val off: List<String>? = null,
    /** Catalogs added by the user. */
    val added: List<AddedSkySurvey>? = null,
    /** Layer ids in stacked order. */
    val order: List<String>? = null,
    /** Cap of the tile cache, in bytes. */
    val tileCacheCapBytes: Long? = null,
    /** Cap of the deep-zoom cache, in bytes. */
    val deepZoomCapBytes: Long? = null,
) {
    /** True when no preference is set: every value is null and every list is null or empty. */
    val isDefault: Boolean
        get() =
            shown == null &&
                off.isNullOrEmpty() &&
                added.isNullOrEmpty() &&
                order.isNullOrEmpty() &&
                tileCacheCapBytes == null &&
                deepZoomCapBytes == null
}
