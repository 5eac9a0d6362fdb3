package com.taldarix.nightfront.app

import com.taldarix.nightfront.app.JplSbdbClient.LookupResult
import com.taldarix.nightfront.astro.DeltaT
import com.taldarix.nightfront.astro.TwilightCalculator
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import com.taldarix.nightfront.model.resolveZoneId
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLEncoder
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Orbital elements from JPL Horizons, and the query epoch they are asked for.
 */
object JplHorizons {
    /**
     * Lenient parsing with unknown keys ignored, so extra members in the answer do not fail it.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** How far, in seconds, a query epoch may sit from the night it is used for. */
    private const val windowSeconds = 15_530_400L

    /** The provenance line naming the integrated orbit solution, `JPL#<id>`. */
    private val jplSourcePattern = Regex("""Target body name:.*\{source:\s*JPL#([^}\s]+)\s*}""")

    /** The Julian date at 00:00 of the date. */
    fun toJulianDay(date: LocalDate): Double = date.toEpochDay() + 2_440_587.5

    /**
     * The planning night's midpoint in epoch seconds; where no night is found,
     * the start of the next day in the location's zone.
     */
    fun nightEpochSecond(date: LocalDate, location: Location, twilight: TwilightType): Long {
        val span = nightRange(date, location, twilight)
        if (span != null) return rangeMidpoint(span)
        // Reached when the twilight calculation throws or yields an empty span.
        return date.plusDays(1).atStartOfDay(resolveZoneId(location)).toEpochSecond()
    }

    /**
     * The planning night's extent in epoch seconds, or null where none can be computed
     * or it is empty.
     */
    fun nightRange(date: LocalDate, location: Location, twilight: TwilightType): LongRange? =
        runCatching { TwilightCalculator.nightSpan(date, location, twilight) }.getOrNull()?.takeIf { it.last > it.first }

    /**
     * Integer division truncates: 10..15 gives 12.
     */
    fun rangeMidpoint(range: LongRange): Long = (range.first + range.last) / 2

    /**
     * An exported window's query epoch: the midpoint between its first night and its
     * last night. A window longer than 360 days that has already begun is anchored at
     * the planning night instead, at most [windowSeconds] after it, and is flagged as
     * too long when its last night lies further than that from the epoch. Without a
     * usable window, or for one that ended before today, today's Julian date is used.
     */
    fun chooseEpoch(
        today: LocalDate, firstDate: LocalDate?, lastDate: LocalDate?, location: Location,
        twilight: TwilightType,
    ): Epoch {
        val todayJd = toJulianDay(today)
        val first = firstDate ?: return Epoch(todayJd, false, false)
        // A last date before the first date counts as no window.
        val last = lastDate?.takeIf { !it.isBefore(first) } ?: return Epoch(todayJd, false, false)
        // A window that ended before today falls back to today's Julian date.
        if (last.isBefore(today)) return Epoch(todayJd, false, false)
        val dawn = nightEpochSecond(last, location, twilight)
        // Counts nights inclusively: a window whose first and last dates are equal is 1 night.
        val nights = ChronoUnit.DAYS.between(first, last) + 1
        val noon: Long
        val windowTooLong: Boolean
        if (nights > 360 && !today.isBefore(first)) {
            val dusk = nightEpochSecond(today, location, twilight)
            // The midpoint of today's night and the last night, but no later than windowSeconds
            // (15,530,400 s, 179.75 days) after today's night. floorDiv rounds toward negative
            // infinity, so a negative sum still rounds down.
            noon = minOf(Math.floorDiv(dusk + dawn, 2L), dusk + windowSeconds)
            // Flagged only when the last night lies more than 179.75 days past the capped epoch.
            windowTooLong = dawn - noon > windowSeconds
        } else {
            noon = Math.floorDiv(nightEpochSecond(first, location, twilight) + dawn, 2L)
            // A window that has not begun keeps its midpoint even when long, but is still flagged
            // when it spans over 360 nights.
            windowTooLong = nights > 360
        }
        return Epoch(DeltaT.utSecondsToJd(noon.toDouble()), true, windowTooLong)
    }

    /** Whether an epoch sits past the window's bound from the night being planned. */
    fun isBeyondWindow(epochJd: Double, date: LocalDate, location: Location, twilight: TwilightType): Boolean {
        val nightJd = DeltaT.utSecondsToJd(nightEpochSecond(date, location, twilight).toDouble())
        // Converts the gap from days to seconds. abs makes the bound apply on either side of the
        // night.
        return abs(nightJd - epochJd) * 86_400.0 > windowSeconds
    }

    /** The start/end columns of an export, read as the planner reads them. */
    fun epochFromObjectDates(
        today: LocalDate, startText: String?, endText: String?, location: Location,
        twilight: TwilightType,
    ): Epoch {
        val (firstDate, lastDate) = Planner.windowNights(startText, endText, location)
        return chooseEpoch(today, firstDate, lastDate, location, twilight)
    }

    /** A query epoch, whether it came from an export window, and whether that window was too long. */
    data class Epoch(val epochJd: Double, val fromWindow: Boolean, val windowTooLong: Boolean)

    /** One `key=value` query pair, the value URL-encoded. */
    private fun encodeQueryPair(pair: Pair<String, String>): CharSequence =
        "${pair.first}=${URLEncoder.encode(pair.second, Charsets.UTF_8)}"

    /** The Horizons COMMAND value for an SPK id; comets add `CAP` and `NOFRAG`. */
    fun desParameter(spkId: String, motionKind: String?): String =
        if (motionKind == "comet") "DES=$spkId;CAP;NOFRAG" else "DES=$spkId;"

    /** The Horizons API request for heliocentric ecliptic J2000 elements at one epoch, as CSV inside JSON. */
    fun horizonsUrl(spkId: String, motionKind: String?, epochJd: Double): String =
        System.getProperty("nightfront.horizons.url", "https://ssd.jpl.nasa.gov") + "/api/horizons.api?" +
            listOf(
                "format" to "json",
                "COMMAND" to "'${desParameter(spkId, motionKind)}'",
                "OBJ_DATA" to "NO",
                "MAKE_EPHEM" to "YES",
                "EPHEM_TYPE" to "ELEMENTS",
                "CENTER" to "'500@10'",
                "REF_PLANE" to "ECLIPTIC",
                "REF_SYSTEM" to "J2000",
                "OUT_UNITS" to "AU-D",
                "CSV_FORMAT" to "YES",
                "TLIST" to "'${epochJd.formatDecimal()}'",
            ).joinToString("&", transform = ::encodeQueryPair)

    /**
     * Horizons' elements at [epochJd] for a found lookup, addressed by the SPK id SBDB
     * named and merged into its motion config. Any other lookup is returned unchanged.
     */
    suspend fun fetchOrbit(lookup: LookupResult, client: HttpClient, epochJd: Double): LookupResult {
        // Only found lookups are fetched; failures and other results pass through.
        if (lookup !is LookupResult.Found) return lookup
        // A missing or blank SPK id fails without sending any request.
        val spkId = lookup.spkId?.trim()?.takeIf(String::isNotEmpty)
            ?: return LookupResult.Failed(
                "JPL SBDB named no SPK id for ${lookup.fullName}, so Horizons cannot be asked for its orbit",
            )
        return try {
            val request = horizonsUrl(spkId, lookup.motion.kind, epochJd)
            val response = client.get(request) {
                header("User-Agent", "NightFront (comet and asteroid elements; fetched on the user's request)")
            }
            // Read before the status check so a failed answer's message can be quoted.
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                // Any failure to read the error body just drops the message from the report.
                val apiMessage = runCatching {
                    (json.parseToJsonElement(body) as? JsonObject)?.let { stringField(it, "message") }
                }.getOrNull()
                return LookupResult.Failed(
                    "JPL Horizons answered ${response.status.value} for ${lookup.fullName}" +
                        (apiMessage?.let { ": $it" } ?: ""),
                )
            }
            // The orbit id of the elements already held is passed as the expected solution, so
            // Horizons must match the solution SBDB reported.
            when (val elements = parseElements(body, lookup.motion.elements?.orbitId)) {
                is ElementsResult.Failed -> LookupResult.Failed(
                    "JPL Horizons' elements for ${lookup.fullName} cannot be used: ${elements.message}",
                )

                is ElementsResult.Elements -> {
                    // Starting from the existing config keeps any fields Horizons does not supply.
                    val merged = lookup.motion.copy(
                        elements = elements.toOrbitalElementsConfig(lookup.motion.elements ?: OrbitalElementsConfig()),
                        source = "jpl-horizons",
                    )
                    // The elements are usable only if the planner can build an orbit from
                    // them; the location does not matter for that.
                    val unusable = Planner.buildOrbit(merged, Location(0.0, 0.0)).second
                    if (unusable != null) {
                        LookupResult.Failed("JPL Horizons' elements for ${lookup.fullName} cannot be used: $unusable")
                    } else {
                        lookup.copy(motion = merged)
                    }
                }
            }
        } catch (ex: Exception) {
            // Catching Exception also catches CancellationException; this rethrows it when the
            // coroutine was cancelled, so a cancelled fetch is never reported as a Failed lookup.
            coroutineContext.ensureActive()
            LookupResult.Failed(
                "JPL Horizons could not be reached (${ex.message ?: ex::class.simpleName})",
            )
        }
    }

    sealed interface ElementsResult {
        /** [solution] is the integrated orbit solution the elements came from. */
        data class Elements(
            val epochJdTdb: Double,
            val e: Double,
            val q: Double,
            val i: Double,
            val om: Double,
            val w: Double,
            val tp: Double,
            /** Null unless the orbit is elliptic and Horizons printed a positive value. */
            val a: Double?,
            val ma: Double?,
            val solution: String,
        ) : ElementsResult {
            /**
             * Fields not listed keep their previous values; semi-major axis and mean anomaly are
             * overwritten even when null.
             */
            fun toOrbitalElementsConfig(previous: OrbitalElementsConfig) = previous.copy(
                epochJdTdb = epochJdTdb,
                e = e,
                q = q,
                a = a,
                i = i,
                om = om,
                w = w,
                ma = ma,
                tp = tp,
            )
        }

        data class Failed(val message: String) : ElementsResult
    }

    /**
     * Reads the single element row between `$$SOE` and `$$EOE` of a Horizons CSV answer.
     * Columns read: 0 JDTDB, 2 EC, 3 QR, 4 IN, 5 OM, 6 W, 7 Tp, 9 MA, 11 A.
     * The answer must name the orbit solution [expectedSolution] when one is given,
     * and must be heliocentric in the ecliptic of J2000.
     */
    fun parseElements(body: String, expectedSolution: String?): ElementsResult {
        // Malformed JSON throws inside runCatching; valid JSON that is not an object fails the
        // same way.
        val root = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull()
            ?: return ElementsResult.Failed("its answer could not be read")
        // An error member fails the parse even when a result is present.
        stringField(root, "error")?.let { return ElementsResult.Failed(it.trim()) }
        val result = stringField(root, "result")
            ?: return ElementsResult.Failed("its answer has no result")
        if ("No matches found" in result) return ElementsResult.Failed("it found no such object")
        if ("Multiple major-bodies match" in result || "Matching small-bodies" in result) {
            return ElementsResult.Failed("it matched several objects")
        }

        // Read before the frame check so that a solution mismatch is reported first.
        val solution = jplSourcePattern.find(result)?.groupValues?.get(1)
            ?: return ElementsResult.Failed("it names no orbit solution")
        // A null expected solution skips the check, so any solution is accepted.
        if (expectedSolution != null && solution != expectedSolution) {
            return ElementsResult.Failed(
                "it integrated orbit solution $solution, not SBDB's $expectedSolution; try again",
            )
        }
        if ("Ecliptic of J2000.0" !in result || "Sun (10)" !in result) {
            return ElementsResult.Failed("its elements are not heliocentric in the ecliptic of J2000")
        }

        val lines = result.lines()
        // A line counts as a marker only when it holds nothing else but surrounding whitespace.
        val start = lines.indexOfFirst { it.trim() == "\$\$SOE" }
        val end = lines.indexOfFirst { it.trim() == "\$\$EOE" }
        if (start < 0 || end <= start) return ElementsResult.Failed("its answer has no elements")
        // Blank lines between the markers are ignored; TLIST asks for one epoch, so exactly one
        // row must remain.
        val rows = lines.subList(start + 1, end).filter(String::isNotBlank)
        val row = rows.singleOrNull()
            ?: return ElementsResult.Failed("it answered ${rows.size} rows of elements, not one")

        val cells = row.split(',').map(String::trim)
        // Column 11 is read below, so at least 12 cells are needed.
        if (cells.size < 12) return ElementsResult.Failed("its elements row is incomplete")
        // A cell that is not a finite number counts as missing.
        fun column(index: Int): Double? =
            cells[index].toDoubleOrNull()?.takeIf { it.isFinite() }

        val epochJdTdb = column(0)
        val eccentricity = column(2)
        val perihelionDistance = column(3)
        val inclination = column(4)
        val ascendingNode = column(5)
        val argumentOfPeriapsis = column(6)
        val timeOfPeriapsis = column(7)
        if (epochJdTdb == null || eccentricity == null || perihelionDistance == null || inclination == null ||
            ascendingNode == null || argumentOfPeriapsis == null || timeOfPeriapsis == null
        ) {
            return ElementsResult.Failed("its elements row is not numbers")
        }
        // Julian days for any epoch these orbits use exceed 2,000,000, so smaller values mean the
        // columns hold some other time format.
        if (timeOfPeriapsis < 2e6 || epochJdTdb < 2e6) {
            return ElementsResult.Failed("its times are not Julian days")
        }
        if (eccentricity < 0.0 || perihelionDistance <= 0.0) {
            return ElementsResult.Failed("its orbit is not a conic")
        }
        // Semi-major axis and mean anomaly are kept for elliptic orbits only.
        val elliptic = eccentricity < 1.0
        return ElementsResult.Elements(
            epochJdTdb,
            eccentricity,
            perihelionDistance,
            inclination,
            ascendingNode,
            argumentOfPeriapsis,
            timeOfPeriapsis,
            column(11)?.takeIf { elliptic && it > 0.0 },
            column(9)?.takeIf { elliptic },
            solution,
        )
    }

    /** A string member of a JSON object, or null where it is absent, JSON null or not a primitive. */
    private fun stringField(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    /** Plain notation, rounded half-even to six decimal places, trailing zeros dropped. */
    fun Double.formatDecimal(): String =
        BigDecimal(this).setScale(6, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString()
}
