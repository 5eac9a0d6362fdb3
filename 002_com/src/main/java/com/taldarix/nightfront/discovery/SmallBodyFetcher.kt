package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.app.JplSbdbClient
import com.taldarix.nightfront.app.OrbitalElementsConfig
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.CIOEngineConfig
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLQueryComponent
import io.ktor.http.isSuccess
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Fetches comet and asteroid candidates from JPL's Small-Body Database query API and reads the
 * answer into [SmallBodyRow]s.
 */
object SmallBodyFetcher {

    /**
     * The outcome of one fetch: the rows read, how many rows were skipped and the fetch time in
     * UTC, or a failure message.
     */
    sealed interface FetchOutcome {
        data class Fetched(
            val rows: List<SmallBodyRow>,
            val skipped: Int,
            val fetchedAtUtc: String,
        ) : FetchOutcome

        /** JPL said no, or could not be asked; the reason is fit to show the user. */
        data class Failed(val message: String) : FetchOutcome
    }

    // The asteroid query's bounds: absolute magnitude H and perihelion distance q.
    private const val ASTEROID_HMAX = 10.0
    private const val ASTEROID_QMAX_AU = 5.0

    /** The fields requested from JPL; an answer missing any of them is rejected. */
    private val fieldNames = listOf(
        "full_name", "pdes", "name", "prefix", "kind", "epoch",
        "e", "q", "a", "i", "om", "w", "ma", "tp", "orbit_id", "H", "G", "M1", "K1",
    )

    /** The bounds of the query for a body kind: the asteroid query is bounded, any other is not. */
    fun bounds(kind: String): QueryBounds = when (kind) {
        "asteroid" -> QueryBounds(hMax = ASTEROID_HMAX, qMaxAu = ASTEROID_QMAX_AU)
        else -> QueryBounds()
    }

    /** The asteroid query's constraint filter, sent as `sb-cdata`. */
    fun defaultFilter(): String = "{\"AND\":[\"H|LE|${formatNumber(ASTEROID_HMAX)}\"," +
        "\"q|LT|${formatNumber(ASTEROID_QMAX_AU)}\"]}"

    /**
     * Whole values drop the ".0". For example, 10.0 gives "10" and 5.0 gives "5", so the filter
     * reads {"AND":["H|LE|10","q|LT|5"]}, while 10.5 stays "10.5".
     */
    private fun formatNumber(value: Double): String =
        if (value == kotlin.math.round(value)) value.toLong().toString() else value.toString()

    /**
     * The query URL for a body kind: asteroids are filtered by [defaultFilter], any other kind
     * asks for comets. Both ask for all [fieldNames] at full precision.
     */
    fun buildUrl(kind: String): String {
        // The list is joined first and then encoded, so its commas travel as %2C.
        val fields = fieldNames.joinToString(separator = ",").encodeURLQueryComponent()
        val host = System.getProperty("nightfront.jpl.url", "https://ssd-api.jpl.nasa.gov")
        return when (kind) {
            "asteroid" -> "$host/sbdb_query.api" +
                "?sb-kind=a&full-prec=1&fields=$fields" +
                "&sb-cdata=${defaultFilter().encodeURLQueryComponent()}"

            else -> "$host/sbdb_query.api" +
                "?sb-kind=c&sb-xfrag=1&full-prec=1&fields=$fields"
        }
    }

    private fun configureEngine(config: CIOEngineConfig) {
        // Two minutes, in milliseconds.
        config.requestTimeout = 120_000
    }

    private fun configureClient(config: HttpClientConfig<CIOEngineConfig>) {
        config.engine { configureEngine(this) }
    }

    /** A CIO client with a two-minute request timeout. */
    fun createClient(): HttpClient = HttpClient(CIO) {
        configureClient(this)
    }

    /**
     * Fetches one body kind's query and reads the answer.
     *
     * Transport, HTTP status and body failures are returned as [FetchOutcome.Failed]; a cancelled
     * caller gets its cancellation instead.
     */
    suspend fun fetch(
        kind: String,
        client: HttpClient,
        fetchedAt: java.time.Instant,
    ): FetchOutcome {
        return try {
            val response = client.get(buildUrl(kind)) {
                header(
                    "User-Agent",
                    "NightFront (comet and asteroid candidates; fetched on the user's request)",
                )
            }
            // The body is read before the status check so that an error answer can still supply
            // JPL's message.
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                FetchOutcome.Failed(
                    "JPL answered ${response.status.value}" +
                        (errorDetail(body)?.let { ": $it" } ?: ""),
                )
            } else {
                parseResponse(body, fetchedAt)
            }
        } catch (e: Exception) {
            // Rethrows the caller's cancellation rather than reporting it as a failure.
            coroutineContext.ensureActive()
            // Falls back to the exception's class name when the exception has no message.
            FetchOutcome.Failed("JPL could not be reached (${e.message ?: e::class.simpleName})")
        }
    }

    /**
     * Reads a query answer into rows; rows that cannot be used are counted as skipped.
     */
    fun parseResponse(body: String, fetchedAt: java.time.Instant): FetchOutcome {
        val document = runCatching { jsonParser.parseToJsonElement(body) as? JsonObject }.getOrNull()
            ?: return FetchOutcome.Failed("JPL's answer could not be read")
        val fields = (document["fields"] as? JsonArray)?.map { (it as? JsonPrimitive)?.content }
        val data = document["data"] as? JsonArray
        if (fields == null || data == null) {
            // No object list: report JPL's message if it sent one.
            return FetchOutcome.Failed(errorDetail(document) ?: "JPL's answer had no object list")
        }
        // Maps each field name to its column index, so rows are read by name and not by position.
        // Entries that are not primitives are dropped, and a repeated name keeps its last index.
        // For example, ["pdes", {}, "e"] gives {pdes=0, e=2}.
        val columns = fields.withIndex().mapNotNull { (i, name) -> name?.let { it to i } }.toMap()
        // Every requested name must have a column. That makes columns.getValue in stringAt safe
        // for these names.
        fieldNames.filterNot { it in columns }
            .takeIf { it.isNotEmpty() }
            ?.let { return FetchOutcome.Failed("JPL's answer lacked the fields ${it.joinToString(", ")}") }
        val rows = ArrayList<SmallBodyRow>(data.size)
        var skipped = 0
        for (element in data) {
            val raw = (element as? JsonArray)?.rowFrom(columns)
            if (raw == null) {
                skipped++
            } else {
                rows += raw
            }
        }
        // An empty data list is reported as a failure, not as an empty success.
        if (rows.isEmpty()) {
            // A filter caught nothing, or every row was incomplete; either way nothing to show.
            return FetchOutcome.Failed("JPL's answer listed no usable objects ($skipped skipped)")
        }
        // Dropping the fraction makes Instant.toString give whole-second ISO-8601 ending in Z.
        return FetchOutcome.Fetched(
            rows = rows,
            skipped = skipped,
            // Whole seconds, ISO-8601 UTC.
            fetchedAtUtc = fetchedAt.truncatedTo(ChronoUnit.SECONDS).toString(),
        )
    }

    /**
     * One data row read by its field names, or null when a numeric field is present but not a
     * finite number, the kind is neither comet nor asteroid, or a required value is missing.
     */
    private fun JsonArray.rowFrom(columns: Map<String, Int>): SmallBodyRow? {
        var malformed = false
        // An absent value returns null and leaves the row usable. Only present text that is not a
        // finite number marks it malformed. For example, "NaN" and "1e999" (infinity) both do.
        fun double(name: String): Double? {
            val text = stringAt(columns, name) ?: return null
            val value = text.toDoubleOrNull()?.takeIf { it.isFinite() }
            if (value == null) {
                malformed = true
            }
            return value
        }

        val numbers = listOf("epoch", "e", "q", "a", "i", "om", "w", "ma", "tp", "H", "G", "M1", "K1")
            .associateWith { double(it) }
        // One bad number drops the whole row, even in a field it does not require, such as G.
        if (malformed) {
            return null
        }
        // The kind's first letter: 'c' for comets, 'a' for asteroids.
        val kindInitial = stringAt(columns, "kind")?.first()
        val kind = when (kindInitial) {
            'c' -> "comet"
            'a' -> "asteroid"
            else -> return null
        }
        val pdes = stringAt(columns, "pdes") ?: return null
        // Required: epoch, e, q, i, node and argument of periapsis, plus a time of periapsis or
        // a mean anomaly.
        if (numbers["epoch"] == null || numbers["e"] == null || numbers["q"] == null ||
            numbers["i"] == null || numbers["om"] == null ||
            numbers["w"] == null || (numbers["tp"] == null && numbers["ma"] == null)
        ) {
            return null
        }
        val elements = OrbitalElementsConfig(
            epochJdTdb = numbers["epoch"],
            e = numbers["e"],
            q = numbers["q"],
            a = numbers["a"],
            i = numbers["i"],
            om = numbers["om"],
            w = numbers["w"],
            ma = numbers["ma"],
            tp = numbers["tp"],
            orbitId = stringAt(columns, "orbit_id")?.cleanOrbitId(),
        )
        return SmallBodyRow(
            designation = JplSbdbClient.withPrefix(pdes, stringAt(columns, "prefix")),
            fullName = stringAt(columns, "full_name") ?: pdes,
            kind = kind,
            elements = elements,
            m1 = numbers["M1"],
            k1 = numbers["K1"],
            h = numbers["H"],
            g = numbers["G"],
        )
    }

    /** The orbit ID without JPL's "JPL " prefix. */
    fun String.cleanOrbitId(): String = trim().removePrefix("JPL ").trim()

    private fun errorDetail(body: String): String? =
        runCatching { jsonParser.parseToJsonElement(body) as? JsonObject }.getOrNull()?.let { errorDetail(it) }

    private fun errorDetail(document: JsonObject): String? =
        (document["message"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.take(300)

    private fun JsonArray.stringAt(columns: Map<String, Int>, name: String): String? {
        // A row shorter than the field list reads as absent here, not as an error.
        val element = getOrNull(columns.getValue(name)) as? JsonPrimitive ?: return null
        // JsonNull is itself a JsonPrimitive, and its content would read as the text "null".
        if (element is JsonNull) return null
        val text = element.content
        // A blank value counts as absent, the same as a null.
        return text.trim().takeIf { it.isNotEmpty() }
    }

    private val jsonParser = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
}
