package com.taldarix.nightfront.forecast

/**
 * The forecast source the platform plans against. A binding pairs the [provider] that performs
 * the fetch with the [cacheTag] that identifies the source's cached results.
 *
 * [isNone] marks the "none" source, which plans without weather.
 *
 * @property id      stable identifier the config's `forecastProviderId` resolves to.
 * @property label   display name, used in logs.
 * @property provider the [ForecastProvider] that performs the fetch.
 * @property cacheTag tag identifying the source's cached results, or null when the source has none.
 * @property callCostCredits the source's per-request fetch cost, when it has one.
 * @property nominalHorizonHours the source's nominal per-request horizon in hours, when known.
 */
data class ForecastSourceBinding(
    val id: String,
    val label: String,
    val provider: ForecastProvider,
    val cacheTag: String?,
    val callCostCredits: Int? = null,
    val nominalHorizonHours: Int? = null,
) {
    /** True only when this is the "none" source. */
    val isNone: Boolean
        get() = id == "none"
}
