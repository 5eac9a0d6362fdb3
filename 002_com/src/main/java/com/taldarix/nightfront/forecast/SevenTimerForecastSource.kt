package com.taldarix.nightfront.forecast

import com.taldarix.nightfront.model.Location
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.URLBuilder
import io.ktor.http.isSuccess
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Fetches the [7Timer! Astro](https://www.7timer.info/) forecast and maps it to the app's
 * [ForecastSlot]s.
 *
 * The HTTP call is routed through an injectable [HttpClient] and the current time through an
 * injectable clock.
 */
class SevenTimerForecastSource(
    private val client: HttpClient = createDefaultClient(),
    private val clock: () -> Long = { Instant.now().epochSecond },
) : ForecastProvider {

    override suspend fun fetchSlotsOnDate(location: Location, date: LocalDate): List<ForecastSlot> =
        toForecastSlots(fetchResponse(location))

    override suspend fun fetchSlots(location: Location): List<ForecastSlot> =
        toForecastSlots(fetchResponse(location))

    // ── HTTP ──────────────────────────────────────────────────────────────────

    private suspend fun fetchResponse(location: Location): SevenTimerResponse {
        val response = client.get(System.getProperty("nightfront.7timer.url", "https://www.7timer.info/bin/api.pl")) {
            url { addQueryParams(location, this) }
        }
        // A non-2xx status throws here, before the body is read, so an error page is never handed
        // to the JSON decoder.
        if (!response.status.isSuccess()) {
            throw ForecastException(
                "7Timer returned HTTP ${response.status.value} ${response.status.description}",
            )
        }
        val text = response.bodyAsText()
        // A malformed body surfaces as the serializer's own exception rather than
        // ForecastException.
        return JsonHolder.json.decodeFromString(SevenTimerResponse.serializer(), text)
    }

    private fun addQueryParams(location: Location, builder: URLBuilder) {
        // Coordinates go through formatCoordinate so a comma-decimal default locale cannot corrupt
        // the query, e.g. 5.5 → "5.500000".
        builder.parameters.append("lon", formatCoordinate(location.longitude))
        builder.parameters.append("lat", formatCoordinate(location.latitude))
        builder.parameters.append("product", "astro")
        builder.parameters.append("output", "json")
        builder.parameters.append("ac", "0")
    }

    // ── Mapping ───────────────────────────────────────────────────────────────

    private fun toForecastSlots(response: SevenTimerResponse): List<ForecastSlot> {
        // A missing dataseries throws, but an empty one passes and yields an empty list.
        val series = response.dataseries ?: throw ForecastException("7Timer response carried no dataseries")

        // 7Timer stamps `dataseries[i].timepoint` as hours since
        // `init` (yyyyMMddHH, UTC). Compute the epoch-second base once here.
        val runBase = parseInitStamp(response.init)
            ?: throw ForecastException(
                "7Timer response carried no parseable init stamp (was '${response.init}')",
            )

        // Freshness guard: reject any run whose stamp is older than 24 hours.
        val runAgeSeconds = clock() - runBase
        // 86_400 s is 24 h. A run 90_000 s old is rejected and reported as "25.0h old".
        if (runAgeSeconds > 86_400) {
            val runDate = java.time.Instant.ofEpochSecond(runBase)
            val hours = "%.1f".format(runAgeSeconds / 3600.0)
            throw ForecastException(
                "7Timer returned a model run from $runDate (${hours}h old, beyond the 24h limit) " +
                    "— the upstream model appears stuck.",
            )
        }

        return series.mapNotNull { block ->
            val offsetHours = block.timepoint ?: return@mapNotNull null
            // Slot time is the run base plus whole hours, e.g. timepoint 3 → runBase + 10_800.
            ForecastSlot(
                epochSec = runBase + offsetHours * 3600L,
                cloudCoverPct = cloudCoverPercent(block.cloudcover) ?: return@mapNotNull null,
                // 7Timer's transparency/seeing use a 1 = great, 8 = bad scale — inverted here so
                // that higher = better.
                transparency = transparencyFromScale(block.transparency) ?: return@mapNotNull null,
                seeing = seeingFromScale(block.seeing) ?: return@mapNotNull null,
                windSpeedKmh = 0,
            )
        }
    }

    // ── Companion helpers ─────────────────────────────────────────────────────

    companion object {
        private val runStampFormatter: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyyMMddHH")

        /** Default CIO-backed client with a 30 s request timeout. */
        fun createDefaultClient(): HttpClient = HttpClient(CIO) {
            engine { requestTimeout = 30_000 }
        }

        /** yyyyMMddHH (UTC) → epoch seconds; null if absent or malformed. */
        fun parseInitStamp(s: String?): Long? {
            if (s.isNullOrBlank()) return null
            // Any parse failure, such as wrong length or an invalid hour, becomes null so the
            // caller can raise a ForecastException naming the raw stamp.
            return runCatching {
                LocalDateTime.parse(s.trim(), runStampFormatter)
                    .toEpochSecond(ZoneOffset.UTC)
            }.getOrNull()
        }

        /** `%.6f`, locale-independent separator. */
        fun formatCoordinate(d: Double): String = String.format(Locale.ROOT, "%.6f", d)

        /**
         * 7Timer's 1–9 "cloudcover" → representative cloud percentage.
         * `null` for a missing or out-of-range value.
         */
        fun cloudCoverPercent(cloudcover: Int?): Int? = when (cloudcover) {
            1 -> 3
            2 -> 13
            3 -> 25
            4 -> 38
            5 -> 50
            6 -> 63
            7 -> 75
            8 -> 88
            9 -> 97
            else -> null
        }

        /**
         * 7Timer `seeing` (1–8, 1 = excellent … 8 = horrible) → app scale (higher =
         * better). `9 - x` inverts it. `null` for missing/out-of-range.
         */
        fun seeingFromScale(seeing: Int?): Int? =
            seeing?.takeIf { it in 1..8 }?.let { 9 - it }

        /** 7Timer `transparency` (1–8, 1 = best … 8 = worst) → app scale. Same inversion. */
        fun transparencyFromScale(transparency: Int?): Int? =
            transparency?.takeIf { it in 1..8 }?.let { 9 - it }
    }
}
