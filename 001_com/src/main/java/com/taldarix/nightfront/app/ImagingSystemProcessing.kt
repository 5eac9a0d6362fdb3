/*
 * Holds one imaging system's processing options as a serializable record. A field equal to its
 * default is left out of encoded output. isEmpty counts every field except displayName.
 * requiresProcessing is narrower: downloadFolder and the two import flags never make it true, and
 * cosmeticCorrection counts only when its mode differs from the default.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.processing.CosmeticCorrectionSettings
import com.taldarix.nightfront.processing.FlatIntegrationSettings
import com.taldarix.nightfront.processing.StackingSettings
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is experimental; with NEVER on every field, an
 * all-default record encodes as an empty object.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ImagingSystemProcessing(
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val flatIntegration: FlatIntegrationSettings? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val stacking: StackingSettings? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val downloadFolder: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val deleteAfterImport: Boolean = false,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val keepFlatSubsInPlace: Boolean = false,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val displayName: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val cosmeticCorrection: CosmeticCorrectionSettings? = null,
) {
    // displayName is not taken into account
    val isEmpty: Boolean
        get() = flatIntegration == null &&
            stacking == null &&
            downloadFolder == null &&
            !deleteAfterImport &&
            !keepFlatSubsInPlace &&
            cosmeticCorrection == null

    /**
     * Example: with only cosmeticCorrection set and its mode equal to defaultMode, isEmpty is
     * false but this is false.
     */
    val requiresProcessing: Boolean
        get() = flatIntegration != null ||
            stacking != null ||
            (cosmeticCorrection != null && cosmeticCorrection.mode != CosmeticCorrectionSettings.defaultMode)
}
