package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.DispatchScoringConfig
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Everything one planning session needs: equipment, site, targets and
 * the plan knobs, as a serializable record.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SessionConfig(
    /** Equipment names; empty when unset. */
    val imagingSystemName: String = "",
    val telescopeName: String = "",
    val cameraName: String = "",
    val optics: OpticsConfig? = null,
    val linkedSiteId: String? = null,
    val linkedSiteName: String = "",
    /** location, nightDate and targets have no default and must be present. */
    val location: LocationConfig,
    val nightDate: String,
    val targets: List<TargetConfig>,
    val criteria: CriteriaConfig = CriteriaConfig(),
    val astrosphericApiKey: String? = null,
    val forecastProviderId: String? = null,
    val gaGenerations: Int = 500,
    val gaPopulationSize: Int = 150,
    val gaMutationProbability: Double = 0.05,
    val gaCrossoverProbability: Double = 0.8,
    val planNights: Int? = null,
    val targetPriorityOrder: List<String>? = null,
    val dispatchScoring: DispatchScoringConfig? = null,
    val moonProfiles: List<MoonProfileConfig> = emptyList(),
    val exposureTemplates: List<ExposureTemplateConfig> = emptyList(),
    val filterDefinitions: List<FilterDefinitionConfig> =
        FilterDefinitionConfig.loadAll(),
    val exposureVariants: List<ExposureVariantConfig> = emptyList(),

    // The fields below are written only when set, even when the format
    // encodes defaults.

    /** null = unset. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val imagingSystemId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val schemaFeatures: List<String>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val reservations: List<ReservationConfig>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val shallowestTransitMmag: Double? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val transitBaselineMinutes: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val transitAirmassFilter: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val transitMeridianFilter: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val transitDarkSet: TransitDarkSetConfig? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val transitPeakCeilingFraction: Double? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val transitMaxExposureSec: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val transitBinning: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val pluginRunsTransits: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val pluginHoldsTransitAutofocusSpan: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val transitExposureFinder: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val orbitalsInstalled: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val movingRecenterMinutes: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val sites: List<SiteEntryConfig>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val homeSiteId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val unavailableFilters: List<String>? = null,

    /** Efficiency threshold in percent. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val efficiencyThresholdPct: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val storeId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val storeIdStem: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val cameraLacks: List<String>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val cameraSensor: String? = null,
)
