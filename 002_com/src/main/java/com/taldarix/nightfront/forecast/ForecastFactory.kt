package com.taldarix.nightfront.forecast

/**
 * The forecast source of a site's window: the default source (the keyless default of
 * [ForecastSourceResolver]). Every site gets the same source; the window asks again when the
 * site's coordinates change.
 */
object ForecastFactory {
    @Suppress("UNUSED_PARAMETER")
    fun create(latitude: Double, longitude: Double): ForecastSourceBinding = ForecastSourceResolver.resolve(null, null)
}
