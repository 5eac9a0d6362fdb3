/*
 * Provides one FunctionCodec per processing settings type, so each settings value is encoded to
 * JSON through its wire record with SettingsDiffer's shared Json configuration. Every codec pairs
 * the wire record's generated serializer with a companion function reference that builds the
 * record and a lambda that converts it back.
 */
package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CosmeticCorrectionSettings
import com.taldarix.nightfront.processing.FlatIntegrationSettings
import com.taldarix.nightfront.processing.StackingSettings

/**
 * Codecs between each processing settings type and its wire record.
 */
internal object SettingsCodecs {
    /**
     * The toWire argument comes second and fromWire third, matching the FunctionCodec constructor
     * order.
     */
    val stackingSettingsCodec: FunctionCodec<StackingSettings, WireStackingSettings> = FunctionCodec(
        WireStackingSettings.serializer(),
        WireStackingSettings.Companion::fromStackingSettings,
        { wire -> wire.toStackingSettings() },
    )

    val flatIntegrationCodec: FunctionCodec<FlatIntegrationSettings, WireFlatIntegrationSettings> = FunctionCodec(
        WireFlatIntegrationSettings.serializer(),
        WireFlatIntegrationSettings.Companion::fromFlatIntegrationSettings,
        { wire -> wire.toFlatIntegrationSettings() },
    )

    val cosmeticCorrectionCodec: FunctionCodec<CosmeticCorrectionSettings, WireCosmeticCorrectionSettings> = FunctionCodec(
        WireCosmeticCorrectionSettings.serializer(),
        WireCosmeticCorrectionSettings.Companion::fromSettings,
        { wire -> wire.toCosmeticCorrectionSettings() },
    )
}
