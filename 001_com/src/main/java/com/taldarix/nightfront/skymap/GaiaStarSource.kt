package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.DiscoveryErrors
import com.taldarix.nightfront.discovery.TableParser
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/**
 * Gaia DR3 stars in a cone around a point, asked of VizieR and cached under
 * `vizier/I/355/gaiadr3`. A cached answer that still parses is served without a request; a
 * request goes out only with a ticket from [pool], which is handed back when the request ends.
 */
class GaiaStarSource(
    private val cache: BoundedFileCache,
    private val fetch: (String) -> HttpOutcome,
    private val pool: ErrorTexts,
    private val timeoutMs: Int,
) {
    data class ConeQuery(
        val raDeg: Double,
        val decDeg: Double,
        val radiusDeg: Double,
        val gmax: Double,
    ) {
        fun toVizierUrl(): String {
            val dec = formatFixed(decDeg, 2)
            // A positive declination needs an explicit plus. It is percent-encoded as %2B, because
            // a bare '+' in a query string decodes as a space.
            val sign = if (decDeg >= 0.0) "%2B" else ""
            return "https://vizier.cds.unistra.fr/viz-bin/asu-tsv" +
                "?-source=I/355/gaiadr3" +
                "&-out=RA_ICRS,DE_ICRS,Gmag" +
                "&-c=${formatFixed(raDeg, 2)}%20$sign$dec" +
                "&-c.rd=${formatFixed(radiusDeg, 2)}" +
                "&Gmag=%3C${formatFixed(gmax, 1)}" +
                "&-out.max=20000" +
                "&-sort=Gmag"
        }

        /** The cache file name, built from the query's rounded parameters. */
        fun cacheKey(): String = "cones/" +
            "${formatFixed(raDeg, 2)}_${formatFixed(decDeg, 2)}_r${formatFixed(radiusDeg, 2)}" +
            "_g${formatFixed(gmax, 1)}.tsv"

        companion object {
            /**
             * The query for a cone: the centre rounded to 0.01°, the radius padded and stepped
             * up to 0.05°, and the magnitude gate set by the radius unless the caller's reaches
             * fainter.
             */
            fun create(
                raDeg: Double,
                decDeg: Double,
                radiusDeg: Double,
                gmax: Double? = null,
            ): ConeQuery {
                // RA is wrapped into [0, 360) before and after rounding, so 359.996 rounds to
                // 360.00 and wraps back to 0.00.
                val ra = (Math.round(raDeg.mod(360.0) / 0.01) * 0.01).mod(360.0)
                // Clamped after rounding, so the rounded value never passes a pole.
                val dec = (Math.round(decDeg / 0.01) * 0.01).coerceIn(-90.0, 90.0)
                // Pad the radius by 0.01° and round it up to a 0.05° step.
                val radius = ceil((radiusDeg + 0.01) / 0.05) * 0.05
                // A finite caller gate wins only where it reaches fainter than the radius's own.
                val gate = gmax?.takeIf(Double::isFinite)?.let { maxOf(it, magnitudeLimit(radius)) }
                    ?: magnitudeLimit(radius)
                // Example: radius 0.3 becomes ceil(0.31 / 0.05) * 0.05 = 0.35, which gates at
                // 17.0. A caller gmax of 15 still leaves 17.0.
                return ConeQuery(ra, dec, radius, gate)
            }
        }
    }

    fun query(
        raDeg: Double,
        decDeg: Double,
        radiusDeg: Double,
        gmax: Double? = null,
    ): ConeResult {
        // Bad input is refused before the cache or the network is touched.
        if (!raDeg.isFinite() || !decDeg.isFinite() || !radiusDeg.isFinite() || radiusDeg <= 0.0) {
            return ConeResult.Unavailable(offline = false, detail = "no field")
        }
        // A Gaia cone is at most 4° in radius.
        if (radiusDeg > 4.0) {
            return ConeResult.Unavailable(
                offline = false,
                detail = "the field is too wide for a Gaia cone " +
                    "(radius ${formatFixed(radiusDeg, 1)}° > ${formatFixed(4.0, 0)}°)",
            )
        }

        // Rounding lets nearby requests share one cache key and one URL.
        val cone = ConeQuery.create(raDeg, decDeg, radiusDeg, gmax)
        val key = cone.cacheKey()
        when (val hit = cache.read("vizier/I/355/gaiadr3", key)) {
            is SipData.Present -> {
                parseStarTable(String(hit.bytes, Charsets.UTF_8))
                    ?.let { return ConeResult.Loaded(it) }
                // An entry that no longer parses is dropped, then fetched afresh.
                cache.remove("vizier/I/355/gaiadr3", key)
            }
            // A null read is treated the same as a miss.
            SipData.Absent, null -> Unit
        }

        // Checked before a ticket is taken, so no ticket is held while offline.
        if (pool.isOffline()) return ConeResult.Unavailable(offline = true, detail = "offline")
        // Having no ticket is also reported as offline, and no request is made.
        val ticket = pool.acquire()
            ?: return ConeResult.Unavailable(offline = true, detail = "offline")
        val result = try {
            fetch(cone.toVizierUrl())
        } finally {
            // Released in `finally`, so a `fetch` that throws still hands its ticket back.
            pool.release(ticket)
        }
        return when (result) {
            is HttpOutcome.Found -> {
                // An answer that holds no star table is refused and not cached.
                val table = parseStarTable(String(result.bytes, Charsets.UTF_8))
                    ?: return ConeResult.Unavailable(
                        offline = false,
                        detail = "VizieR's answer was not the star table",
                    )
                // Only raw bytes that have just parsed are cached, so a later read parses them
                // again.
                cache.write("vizier/I/355/gaiadr3", key, result.bytes)
                ConeResult.Loaded(table)
            }
            HttpOutcome.NotFound -> ConeResult.Unavailable(offline = false, detail = "VizieR answered 404")
            is HttpOutcome.Status -> ConeResult.Unavailable(
                offline = false,
                detail = "VizieR answered ${result.code}",
            )
            // A failure after connecting is described by its cause; otherwise VizieR was unreachable.
            is HttpOutcome.Unreachable -> if (result.connected) {
                ConeResult.Unavailable(false, describeFailure(result.detail))
            } else {
                ConeResult.Unavailable(
                    offline = true,
                    detail = "VizieR could not be reached (${result.detail})",
                )
            }
        }
    }

    /**
     * Integer division: 150_000 ms gives 150, and anything under 1000 ms gives 0.
     */
    private fun timeoutSeconds(): Int = timeoutMs / 1000

    /**
     * This depends on `detail` starting with the exception's simple class name.
     */
    private fun describeFailure(detail: String): String = if (detail.startsWith("SocketTimeoutException")) {
        "VizieR did not answer within ${timeoutSeconds()} s"
    } else {
        "VizieR's answer broke off ($detail)"
    }

    companion object {
        /** The catalogue this source serves. */
        val CATALOG: CatalogInfo = CatalogInfo("gaia-stars", "Gaia DR3 stars", "ESA/Gaia/DPAC", true)

        /** The limiting-magnitude gate for a cone of [radiusDeg]. */
        fun magnitudeLimit(radiusDeg: Double): Double = when {
            // Each band includes its upper bound, so a radius of exactly 0.5 still gates at 17.0.
            radiusDeg <= 0.5 -> 17.0
            radiusDeg <= 1.5 -> 15.0
            radiusDeg <= 3.0 -> 13.0
            else -> 11.5
        }

        /**
         * `timeoutMs` matches the client's read timeout, so the timeout message reports 150 s.
         */
        fun create(tileCache: HipsTileCache): GaiaStarSource = GaiaStarSource(
            cache = tileCache.store,
            // A client of its own, built with a 150 s timeout.
            fetch = HipsClient(tileCache.client.userAgent, readTimeoutMs = 150_000)::get,
            pool = tileCache.throttle,
            timeoutMs = 150_000,
        )

        /**
         * The star rows of [text] as a table, or null when the text holds no table at all. Rows
         * with a missing, unparseable or out-of-range value are skipped.
         */
        fun parseStarTable(text: String): StarTable? {
            // A table answer carries a rule line of dashes and tabs; without one there is no table.
            val ruleFound = text.lineSequence().any { line ->
                line.isNotEmpty() && line.all { c -> c == '-' || c == '\t' }
            }
            // "No table" (null) is kept apart from a table with no usable rows.
            if (!ruleFound) return null
            val rows = try {
                TableParser.parse(text, "I/355/gaiadr3")
            } catch (e: DiscoveryErrors.ParseFailure) {
                // A parse failure counts as no table, so the caller drops the entry or refuses the
                // answer.
                return null
            }
            val xyz = ArrayList<Double>(rows.size * 3)
            val gmag = ArrayList<Float>(rows.size)
            for (row in rows) {
                // A row missing any of the three columns is skipped rather than failing the table.
                val ra = row["RA_ICRS"]?.toDoubleOrNull() ?: continue
                val dec = row["DE_ICRS"]?.toDoubleOrNull() ?: continue
                val g = row["Gmag"]?.toDoubleOrNull() ?: continue
                if (!ra.isFinite() || !dec.isFinite() || dec < -90.0 || dec > 90.0 || !g.isFinite()) {
                    continue
                }
                // Unit vector from RA/Dec: RA 90°, Dec 0° gives (0, 1, 0), and Dec 90° gives (0,
                // 0, 1).
                val raRad = Math.toRadians(ra)
                val decRad = Math.toRadians(dec)
                xyz += cos(decRad) * cos(raRad)
                xyz += cos(decRad) * sin(raRad)
                xyz += sin(decRad)
                gmag += g.toFloat()
            }
            // If every row is skipped, the result is an empty table rather than null, so it still
            // loads and is cached.
            return StarTable(xyz.toDoubleArray(), gmag.toFloatArray())
        }

        private fun formatFixed(value: Double, digits: Int): String =
            String.format(Locale.ROOT, "%.${digits}f", value)
    }
}
