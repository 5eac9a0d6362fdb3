package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.DispatchScoringConfig
import com.taldarix.nightfront.model.FitnessWeights
import com.taldarix.nightfront.model.HorizonProfile
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * All user-configurable inputs for a planning session.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SessionConfig(
    val imagingSystemName: String = "",
    val telescopeName: String = "",
    val cameraName: String = "",
    val optics: OpticsConfig? = null,
    val linkedSiteId: String? = null,
    val linkedSiteName: String = "",
    val location: LocationConfig,
    val nightDate: String,
    val targets: List<TargetConfig>,
    val criteria: CriteriaConfig = CriteriaConfig(),
    /** Astrospheric API key; null when none is set. */
    val astrosphericApiKey: String? = null,
    /** Forecast source id; null when none is set. */
    val forecastProviderId: String? = null,
    /** Genetic-algorithm tuning. */
    val gaGenerations: Int = 500,
    val gaPopulationSize: Int = 150,
    val gaMutationProbability: Double = 0.05,
    val gaCrossoverProbability: Double = 0.8,
    /** Number of nights to plan; null when unset. */
    val planNights: Int? = null,
    /** Manual priority order of target names, or null when none is set. */
    val targetPriorityOrder: List<String>? = null,
    /** Per-target dispatch scoring, or null when unset. */
    val dispatchScoring: DispatchScoringConfig? = null,
    /** Named moon profiles; empty when none are saved. */
    val moonProfiles: List<MoonProfileConfig> = emptyList(),
    /** The exposure-plan rows. */
    val exposureTemplates: List<ExposureTemplateConfig> = emptyList(),
    /** The named filter definitions; defaults to the stock set. */
    val filterDefinitions: List<FilterDefinitionConfig> = FilterDefinitionConfig.defaults(),
    /** Per-exposure-row overrides. */
    val exposureVariants: List<ExposureVariantConfig> = emptyList(),
    /** Id of the imaging system this config was assembled from; never encoded when null. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val imagingSystemId: String? = null,
    /** Feature tokens declared by the document; never encoded when null. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val schemaFeatures: List<String>? = null,
) {
    companion object {
        /** Union of the feature bits of the sections this config can carry. */
        @JvmField
        val featureMask: Int =
            DispatchScoringConfig.FEATURE_BIT or
                /**
                 * Bitwise or is order-independent. A bit shared by two sections appears once, so
                 * such sections can't be told apart from the mask. A section left out of this
                 * union never shows in it.
                 */
                HorizonProfile.FEATURE_BIT or
                FitnessWeights.FEATURE_BIT
    }
}
