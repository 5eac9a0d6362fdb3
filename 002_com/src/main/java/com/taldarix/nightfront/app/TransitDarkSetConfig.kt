package com.taldarix.nightfront.app

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

// Null fields are left out when serialized.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class TransitDarkSetConfig(
    @EncodeDefault(EncodeDefault.Mode.NEVER) val gain: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val offset: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val readoutMode: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val temperatureC: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val exposures: List<Int>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val readoutModeName: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val toType: List<String>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val guessed: List<String>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val none: List<String>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val binning: Int? = null,
) {
    companion object {
        /** The binning a dark set without one is taken at: full resolution (see [com.taldarix.nightfront.model.Binning.toBinning]). */
        const val DEFAULT_BINNING: Int = 1
    }
}
