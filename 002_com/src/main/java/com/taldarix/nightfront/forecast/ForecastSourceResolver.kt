package com.taldarix.nightfront.forecast

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Resolves a configured forecast provider id to a [ForecastSourceBinding].
 *
 * Resolution is by id; an unknown id falls back to the default source with a `WARN`, and `"none"`
 * resolves to the dedicated [NoForecastProvider] binding.
 */
object ForecastSourceResolver {
    private val LOG: Logger = LogManager.getLogger("NightFront")
    /** True for the explicit plan-without-weather source id, in any casing/whitespace. */
    fun isNoneId(providerId: String?): Boolean = providerId?.lowercase()?.trim() == "none"

    /**
     * Builds the binding for the configured [providerId].
     *
     * @param providerId the `forecastProviderId` config value.
     * @param apiKey the resolved Astrospheric credential, or null/blank when none is configured.
     * @return a [ForecastSourceBinding] pairing the chosen [ForecastProvider] with its cache tag.
     */
    fun resolve(providerId: String?, apiKey: String?): ForecastSourceBinding {
        // A blank key counts as no key, so "" or "  " never builds an Astrospheric binding.
        val key = apiKey?.takeIf { it.isNotBlank() }
        // The id is normalised, so " Stub " and "STUB" both match.
        return when (providerId?.lowercase()?.trim()) {
            "none" -> noneBinding()
            "stub" -> stubBinding()
            "astrospheric" -> {
                // With no usable key, Astrospheric yields null here, so bindingOrDefault gives the
                // keyless default.
                astrosphericBinding(key) ?: bindingOrDefault(key).also {
                    LOG.warn("Config asks for Astrospheric but states no API key; using ${it.label}.")
                }
            }
            "7timer" -> sevenTimerBinding()
            // With no id configured, Astrospheric is used when a key is present, otherwise the
            // keyless default, and no warning is logged.
            null -> bindingOrDefault(key)
            else -> {
                // An unknown id falls back to the default source instead of failing startup.
                bindingOrDefault(key).also {
                    LOG.warn("Unknown forecastProviderId '$providerId'; using ${it.label}.")
                }
            }
        }
    }

    /**
     * A usable key always wins over the keylessDefault JVM property.
     */
    private fun bindingOrDefault(apiKey: String?): ForecastSourceBinding =
        astrosphericBinding(apiKey) ?: keylessDefault()

    /** The source used without an API key; the JVM property can select the stub source. */
    private fun keylessDefault(): ForecastSourceBinding =
        when (System.getProperty("nightfront.forecast.keylessDefault")?.lowercase()?.trim()) {
            "stub" -> stubBinding()
            "7timer" -> sevenTimerBinding()
            else -> sevenTimerBinding()
        }

    private fun astrosphericBinding(apiKey: String?): ForecastSourceBinding? {
        // Only null is checked, because resolve has already turned blank keys into null.
        if (apiKey == null) return null
        return ForecastSourceBinding(
            id = "astrospheric",
            label = "Astrospheric",
            provider = CachedForecastSource(
                source = AstrosphericForecastSource(apiKey),
                cacheKey = AstrosphericForecastSource.CACHE_KEY,
                credits = AstrosphericForecastSource.TOTAL_WEIGHT,
            ),
            cacheTag = AstrosphericForecastSource.CACHE_KEY,
            callCostCredits = AstrosphericForecastSource.TOTAL_WEIGHT,
            nominalHorizonHours = 82,
        )
    }

    /**
     * The wrapper and the binding carry the same tag, so both name the same cached results. 10800
     * seconds is a three-hour TTL.
     */
    private fun sevenTimerBinding(): ForecastSourceBinding =
        ForecastSourceBinding(
            id = "7timer",
            label = "7Timer! ASTRO",
            provider = CachedForecastSource(
                source = SevenTimerForecastSource(),
                cacheKey = "7timer-astro-v1:cloudcover,seeing,transparency",
                maxAgeSeconds = 10800L,
            ),
            cacheTag = "7timer-astro-v1:cloudcover,seeing,transparency",
            nominalHorizonHours = 72,
        )

    /**
     * The stub gets no caching wrapper and no tag, so its results never reach the cache.
     */
    private fun stubBinding(): ForecastSourceBinding =
        ForecastSourceBinding(
            id = "stub",
            label = "Simulated",
            provider = SyntheticForecastSource(),
            cacheTag = null,
        )

    private fun noneBinding(): ForecastSourceBinding =
        ForecastSourceBinding(
            id = "none",
            label = "None — plan without weather",
            provider = NoForecastProvider(),
            cacheTag = null,
        )
}
