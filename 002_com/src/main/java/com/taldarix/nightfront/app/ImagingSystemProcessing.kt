package com.taldarix.nightfront.app

import com.taldarix.nightfront.processing.CosmeticCorrectionSettings
import com.taldarix.nightfront.processing.FlatIntegrationSettings
import com.taldarix.nightfront.processing.StackingSettings
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Per-imaging-system processing overrides. Every field is optional; a field left at its default is
 * never written when serialized.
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
    /** Cosmetic (defect) correction for this imaging system; null = no override. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val cosmeticCorrection: CosmeticCorrectionSettings? = null,
    /** Integer stack resample factor (1 = off). */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val integerResample: Int = 1,
    /** Project keys excluded from batch execution for this imaging system. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val batchExcludedProjects: List<String>? = null,
) {
    /** True when no processing field is set; [displayName] is not considered. */
    val isDefault: Boolean
        get() = flatIntegration == null && stacking == null && downloadFolder == null &&
                !deleteAfterImport && !keepFlatSubsInPlace && cosmeticCorrection == null &&
                batchExcludedProjects.isNullOrEmpty() && integerResample == 1

    /** True when flat integration, stacking, a non-default cosmetic correction or an integer resample
     *  factor other than 1 is set. */
    val isCustomized: Boolean
        get() = flatIntegration != null || stacking != null ||
                // cosmetic correction counts only when it differs from the default apart from the defect map
                (cosmeticCorrection != null &&
                        cosmeticCorrection.withDefaultMap() !=
                        com.taldarix.nightfront.processing.CosmeticCorrectionSettings.DEFAULT) ||
                integerResample != 1
}
