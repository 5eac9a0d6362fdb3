/*
 * Fetches Astrospheric forecast data for a location by posting a JSON request with the API key,
 * coordinates and the CORE_KEYS field list, then turns the decoded reply into ForecastSlot values.
 * Both fetch methods take the same path: requestForecast, then logCost, then toForecastSlots.
 * logCost passes the call's credit cost, remaining credits and model time to the optional
 * callMetrics callback. It also prints a summary that sets the reported cost against TOTAL_WEIGHT.
 */
package com.taldarix.nightfront.forecast

import com.taldarix.nightfront.model.Location
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * client defaults to a new CIO-engine HttpClient for each instance; callMetrics, when set,
 * receives the credit figures of each response.
 */
internal class AstrosphericForecastSource(
    private val apiKey: String,
    private val client: HttpClient = createClient(),
    private val callMetrics: ((CallMetrics) -> Unit)? = null,
) : ForecastProvider {

    companion object {
        /** Per-field API credit cost. */
        private val WEIGHTS = mapOf(
            "Cloud" to 15,
            "Transparency" to 30,
            "Seeing" to 20,
            "Wind" to 15,
            "Temperature" to 15,
            "DewPoint" to 15,
            "WindDirection" to 20,
        )
        /** The fields requested from the provider. */
        private val CORE_KEYS = listOf("Cloud", "Transparency", "Seeing")

        /**
         * Sums the weights of the requested fields only, 15 + 30 + 20 = 65, which logCost prints
         * as the expected cost.
         */
        val TOTAL_WEIGHT = CORE_KEYS.sumOf { WEIGHTS.getValue(it) }

        /** Key that changes whenever the requested field set changes. */
        val CACHE_KEY = "astrospheric-v2:" + CORE_KEYS.sorted().joinToString(",")

        fun createClient(): HttpClient = HttpClient(CIO)
    }

    override suspend fun fetchSlots(location: Location): List<ForecastSlot> {
        val response = requestForecast(location)
        logCost(response)
        return toForecastSlots(response)
    }

    override suspend fun fetchSlotsOnDate(
        location: Location,
        date: java.time.LocalDate
    ): List<ForecastSlot> {
        val response = requestForecast(location)
        logCost(response)
        return toForecastSlots(response)
    }

    /**
     * Reports the call's displayed cost and the provider's remaining credits,
     * preferring APICreditsRemainingToday. The expected cost is derived from
     * CORE_KEYS.
     */
    private fun logCost(response: AstrosphericResponse) {
        // Names the counter that the ?: fallback below picks, so the label and the value always
        // match; null when neither is reported.
        val remainingLabel =
            if (response.apiCreditsRemainingToday != null) "APICreditsRemainingToday"
            else if (response.apiCreditsRemaining != null) "APICreditsRemaining"
            else null
        val remaining = response.apiCreditsRemainingToday ?: response.apiCreditsRemaining

        // Runs before the early return, so the callback sees every response, even one with no
        // credit figures.
        callMetrics?.invoke(CallMetrics(response.apiCreditCostOfCall, remaining, remainingLabel, response.modelTime))

        if (response.apiCreditCostOfCall == null && remaining == null) return
        val remainingNote = when {
            // When both counters are present but differ, for example Today=80 and total=500, both
            // are printed rather than only the preferred one.
            response.apiCreditsRemainingToday != null &&
                response.apiCreditsRemaining != null &&
                response.apiCreditsRemainingToday != response.apiCreditsRemaining ->
                "APICreditsRemainingToday=${response.apiCreditsRemainingToday} " +
                    "APICreditsRemaining=${response.apiCreditsRemaining}"
            remainingLabel != null -> "remaining=$remaining ($remainingLabel)"
            else -> "remaining=unreported"
        }
        println(
            "[Astrospheric] cost=${response.apiCreditCostOfCall} " +
                "(expected $TOTAL_WEIGHT)  $remainingNote  " +
                "model=${response.modelTime ?: "?"}"
        )
    }

    private suspend fun requestForecast(location: Location): AstrosphericResponse {
        val payload = json.encodeToString(
            AstrosphericRequest.serializer(),
            AstrosphericRequest(
                apiKey,
                location.latitude,
                location.longitude,
                CORE_KEYS
            )
        )
        // When set, the system property nightfront.astrospheric.url replaces the default endpoint.
        val httpResponse = client.post(System.getProperty("nightfront.astrospheric.url", "https://v2-api-public.astrospheric.com/api/GetForecastData")) {
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        // A body that doesn't match AstrosphericResponse makes decodeFromString throw, and the
        // exception reaches the fetch caller.
        return json.decodeFromString(AstrosphericResponse.serializer(), httpResponse.bodyAsText())
    }

}
