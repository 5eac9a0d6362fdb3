package com.taldarix.nightfront.app

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

// Null fields are always left out of the serialized form.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class VisitExposureConfig(
    @EncodeDefault(EncodeDefault.Mode.NEVER) val filter: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val exposureSeconds: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val count: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val gain: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val offset: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val readoutMode: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val ditherFrequency: Int? = null,
)
