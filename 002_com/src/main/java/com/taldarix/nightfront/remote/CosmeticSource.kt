package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CosmeticCorrectionSettings
import com.taldarix.nightfront.processing.DefectMapRow

/**
 * Where the cosmetic-correction input comes from: settings alone, or settings carrying
 * materialized defect rows.
 */
public sealed interface CosmeticSource {
    /**
     * Settings only.
     *
     * @property settings the cosmetic ladder this dispatch applies.
     */
    public data class FromSettings(
        public val settings: CosmeticCorrectionSettings,
    ) : CosmeticSource

    /**
     * Materialized defect rows transported alongside the settings.
     *
     * @property settings the cosmetic ladder the rows belong to.
     * @property defects the materialized defect rows.
     * @property defectMapSha256 the defect maps' digest, or null when there is none.
     */
    public data class Transported(
        public val settings: CosmeticCorrectionSettings,
        public val defects: List<DefectMapRow>,
        public val defectMapSha256: String?,
    ) : CosmeticSource
}
