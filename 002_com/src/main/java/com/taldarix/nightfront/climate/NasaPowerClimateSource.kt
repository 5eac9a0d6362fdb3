package com.taldarix.nightfront.climate

import com.taldarix.nightfront.model.Location
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.serialization.kotlinx.json.json
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Climate profile from the NASA POWER hourly API. For each of the last [years] calendar years
 * up to [endYear] it fetches hourly CLOUD_AMT (%) for the site in one request per year, sums the
 * values over each night's astronomically dark hours by month, and reduces them to a per-month
 * mean cloud cover expressed as a clear-sky fraction via `1 - cloud/100`. All years are requested
 * in parallel.
 */
class NasaPowerClimateSource(
    private val years: Int = 10,
    private val endYear: Int = LocalDate.now().year - 1
) : ClimateSource {

    companion object

    private val client = HttpClient(CIO) {
        // The same tolerant decoder is used here, so unknown fields in the response are ignored.
        install(ContentNegotiation) { json(CloudCoverAggregator.json) }
    }

    override suspend fun fetchProfile(location: Location): SiteClimateProfile {
        // This is an inclusive range of exactly [years] years ending at [endYear]. With years ≤ 0
        // the range is empty, and every month falls back to 0.5.
        val startYear = endYear - years + 1
        val sums = DoubleArray(12) { 0.0 }
        val counts = IntArray(12) { 0 }

        // Fetches run concurrently, but sums and counts are filled only after awaitAll, on one
        // coroutine. A failed year cancels the others and its exception propagates.
        coroutineScope {
            (startYear..endYear)
                .map { year -> async { year to fetchYearCloudMap(location, year) } }
                .awaitAll()
                .forEach { (year, map) ->
                    CloudCoverAggregator.accumulateYear(year, location, map, sums, counts)
                }
        }

        // Mean cloud percent per month -> clear fraction 1 - cloud/100. Months without values
        // keep the neutral 0.5 default.
        val monthly = (0..11).map { m ->
            if (counts[m] > 0) (1.0 - (sums[m] / counts[m]) / 100.0).coerceIn(0.0, 1.0) else 0.5
        }
        return SiteClimateProfile(
            latitude = location.latitude,
            longitude = location.longitude,
            monthlyClearFraction = monthly,
            source = "NASA POWER (nighttime avg, $startYear–$endYear)",
            fetchedAtEpochSec = Instant.now().epochSecond
        )
    }

    private suspend fun fetchYearCloudMap(location: Location, year: Int): Map<String, Double> {
        val response = client.get(System.getProperty("nightfront.nasapower.url", "https://power.larc.nasa.gov/api/temporal/hourly/point")) {
            parameter("parameters", "CLOUD_AMT")
            parameter("community", "AG")
            parameter("longitude", location.longitude)
            parameter("latitude", location.latitude)
            parameter("start", "${year}0101")
            // Ending on the next January 1 covers nights that begin on December 31 and run past
            // midnight UTC.
            parameter("end", "${year + 1}0101")
            // UTC here matches the keys built by CloudCoverAggregator.formatHourKey.
            parameter("time-standard", "UTC")
            parameter("format", "JSON")
        }
        val data: NasaPowerHourlyResponse = response.body()
        // A response without CLOUD_AMT gives an empty map, so that year adds nothing.
        return data.properties?.parameter?.get("CLOUD_AMT").orEmpty()
    }
}
