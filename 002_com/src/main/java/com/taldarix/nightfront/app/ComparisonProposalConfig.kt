package com.taldarix.nightfront.app

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Parsed form of a comparison proposal. Every field is nullable, and a field is only
 * written out when it has a value.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
public data class ComparisonProposalConfig(
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    public val kind: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    public val positionAngleDeg: Double? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    public val centerRaDeg: Double? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    public val centerDecDeg: Double? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    public val inField: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    public val atHostRotationInField: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    public val hostPositionAngleDeg: Double? = null,
)
