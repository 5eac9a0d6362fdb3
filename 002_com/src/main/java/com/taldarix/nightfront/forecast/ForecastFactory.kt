package com.taldarix.nightfront.forecast

/**
 * The forecast source of a site's window: the config's chosen source with its Astrospheric key
 * ([ForecastSourceResolver]); the window asks again when the site or the choice changes.
 */
object ForecastFactory {
    @Suppress("UNUSED_PARAMETER")
    fun create(latitude: Double, longitude: Double, providerId: String? = null, astrosphericApiKey: String? = null): ForecastSourceBinding =
        ForecastSourceResolver.resolve(providerId, astrosphericApiKey)
}
