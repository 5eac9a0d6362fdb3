package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

/**
 * Serialized shape of a rig's master defaults: the [offset] and the readout mode, kept by name in
 * [readoutModeName].
 */
@Serializable
data class RigMasterDefaultsDto(
    val offset: Int? = null,
    val readoutModeName: String? = null,
) {
    /**
     * The readout mode passes through by name, unchanged. Null fields stay null, so EMPTY converts
     * to defaults with nothing set.
     */
    fun toRigMasterDefaults(): RigMasterDefaults = RigMasterDefaults(
        offset = offset,
        readoutMode = readoutModeName,
    )

    companion object {
        val EMPTY = RigMasterDefaultsDto()

        fun fromRigMasterDefaults(defaults: RigMasterDefaults): RigMasterDefaultsDto =
            RigMasterDefaultsDto(
                offset = defaults.offset,
                readoutModeName = defaults.readoutMode,
            )
    }
}
