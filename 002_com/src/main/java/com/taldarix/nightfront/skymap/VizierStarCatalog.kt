package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.catalog.MirrorQueue
import com.taldarix.nightfront.catalog.VizierMirrors
import com.taldarix.nightfront.discovery.Vizier
import com.taldarix.nightfront.discovery.parseTable
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * Magnitude-limited Gaia DR3 star cones (`I/355/gaiadr3`) from the VizieR
 * mirrors.
 *
 * Every answer is cached; a cached cone is served without the network, so
 * re-analysis and offline use work from the cache.
 *
 * The mirrors are tried in the order of the mirror rotation, which remembers
 * the mirror that last answered.
 */
internal class VizierStarCatalog(
    private val source: BoundedFileCache,
    private val mirrorFetcher: (String) -> FetchResult,
    private val mirrorConfig: NetworkGate,
    private val timeoutMillis: Int = DEFAULT_TIMEOUT_MILLIS,
    mirrors: List<String> = VizierMirrors.mirrors,
) {
    /**
     * Created once per catalogue, so the preferred mirror order carries over from one cone search
     * to the next.
     */
    private val mirrorQueue = MirrorQueue(mirrors)

    /**
     * The faint-star cone around the centre, as a [StarTable] of unit
     * directions with the Gaia G magnitude column. Cached stars win without
     * the network; a fresh answer is cached; fetch problems are reported
     * ([ConeResult.Unavailable]).
     */
    public fun coneSearch(
        raDeg: Double,
        decDeg: Double,
        radiusDeg: Double,
        gmax: Double? = null,
    ): ConeResult {
        // Non-finite or non-positive input fails as non-permanent before the cache or the network
        // is touched.
        if (!raDeg.isFinite() || !decDeg.isFinite() ||
            !radiusDeg.isFinite() || radiusDeg <= 0.0
        ) return ConeResult.Unavailable(offline = false, detail = "no field")
        // The check uses the requested radius, so the quantised radius may end slightly above
        // MAX_RADIUS_DEG.
        if (radiusDeg > MAX_RADIUS_DEG) return ConeResult.Unavailable(
            offline = false,
            detail = "the field is too wide for a Gaia cone (radius " +
                "${radiusDeg.formatFixed(1)}° > ${MAX_RADIUS_DEG.formatFixed(0)}°)",
        )
        // Nearby requests quantise to one query, so they share a cache file and a URL. For
        // example, ra 10.004, dec -5.006, radius 1.0 and no gmax give 10.00, -5.01, radius 1.05
        // and limit 15.0, cached as "cones/10.00_-5.01_r1.05_g15.0.tsv".
        val query = ConeQuery.of(raDeg, decDeg, radiusDeg, gmax)
        val name = query.cacheFileName()
        // CACHE FIRST — a stored answer never needs a mirror.
        when (val cached = source.read(CACHE_LAYER, name)) {
            is SipData.Present -> parseStarTable(String(cached.bytes, Charsets.UTF_8))
                ?.let { return ConeResult.Loaded(it) }
                // an unreadable cached answer is evicted and fetched again
                ?: source.remove(CACHE_LAYER, name)
            // A null lookup counts as a miss. After an eviction the search also falls through to
            // the mirrors.
            SipData.Absent, null -> Unit
        }
        // Offline is reported only after the cache, so stored cones still load offline.
        if (mirrorConfig.isOffline()) return ConeResult.Unavailable(offline = true, detail = "offline")
        // The lease is held for the whole mirror loop and released in the finally block on every
        // return path.
        val lease = mirrorConfig.acquire()
            ?: return ConeResult.Unavailable(offline = true, detail = "offline")
        // The last failure feeds the report — "no mirror" is never the
        // unconditional answer when mirrors DID answer.
        var failure: ConeResult.Unavailable = ConeResult.Unavailable(
            offline = false, detail = "no VizieR mirror configured",
        )
        try {
            // With no candidates the loop never runs and the initial "no VizieR mirror configured"
            // failure is returned.
            for (mirror in mirrorQueue.candidates()) {
                when (val result = mirrorFetcher(query.toUrl(mirror))) {
                    is FetchResult.Found -> {
                        val pinSet = parseStarTable(String(result.bytes, Charsets.UTF_8))
                        if (pinSet != null) {
                            // A mirror is promoted only for a parsable table. The raw bytes are
                            // cached, so a later cache hit parses the same text.
                            mirrorQueue.promote(mirror)
                            source.write(CACHE_LAYER, name, result.bytes)
                            return ConeResult.Loaded(pinSet)
                        }
                        // A non-table answer falls through to the demotion below and the next
                        // mirror is tried.
                        failure = ConeResult.Unavailable(
                            offline = false, detail = "VizieR's answer was not the star table",
                        )
                    }
                    FetchResult.NotFound -> failure = ConeResult.Unavailable(
                        offline = false, detail = "VizieR answered 404",
                    )
                    is FetchResult.Status -> failure = ConeResult.Unavailable(
                        offline = false, detail = "VizieR answered ${result.code}",
                    )
                    is FetchResult.Unreachable ->
                        if (result.connected) {
                            // Connected but interrupted is non-permanent, worded by
                            // describeFailure.
                            failure = ConeResult.Unavailable(
                                offline = false, detail = describeFailure(result.detail),
                            )
                            // A timed-out mirror is demoted and the search
                            // stops here.
                            if (result.detail.startsWith("SocketTimeoutException")) {
                                // Returning here leaves the remaining mirrors untried for this
                                // search.
                                mirrorQueue.demote(mirror)
                                return failure
                            }
                        } else {
                            // Unreachable is marked permanent, but the loop still goes on to the
                            // next mirror. Only the last failure is reported.
                            failure = ConeResult.Unavailable(
                                offline = true,
                                detail = "VizieR could not be reached (${result.detail})",
                            )
                        }
                }
                // Every mirror that did not deliver a table is demoted. A timed-out one has
                // already been demoted and returned.
                mirrorQueue.demote(mirror)
            }
        } finally {
            mirrorConfig.release(lease)
        }
        return failure
    }

    /**
     * Integer division: 150 000 ms gives 150 s, and anything under 1000 ms reads as 0 s.
     */
    private fun timeoutSeconds(): Int = timeoutMillis / 1000

    private fun describeFailure(detail: String): String =
        if (detail.startsWith("SocketTimeoutException"))
            "VizieR did not answer within ${timeoutSeconds()} s"
        else "VizieR's answer broke off ($detail)"

    /** One faint-star cone, addressed in ICRS. */
    public data class ConeQuery(
        val raDeg: Double,
        val decDeg: Double,
        val radiusDeg: Double,
        val gmax: Double,
    ) {
        /**
         * The TSV endpoint's query URL: the three columns, every star up to
         * [gmax], G-brightest first, at most 20 000 rows; the `+` of the
         * declination travels as `%2B` (a bare `+` would be read as a space).
         */
        public fun toUrl(mirror: String): String {
            val dec = decDeg.formatFixed(2)
            // A negative value already carries its "-" from formatting. Only non-negative values
            // need the encoded "+".
            val sign = if (decDeg >= 0) "%2B" else ""
            return mirror.trimEnd('/') + ATTRIBUTION_SUFFIX +
                "&-c=" + raDeg.formatFixed(2) + "%20" + sign + dec +
                "&-c.rd=${radiusDeg.formatFixed(2)}" +
                "&Gmag=%3C${gmax.formatFixed(1)}" +
                "&-out.max=20000&-sort=Gmag"
        }

        /** The cache file name of the quantised query. */
        public fun cacheFileName(): String =
            "cones/${raDeg.formatFixed(2)}_${decDeg.formatFixed(2)}" +
                "_r${radiusDeg.formatFixed(2)}_g${gmax.formatFixed(1)}.tsv"

        public companion object {
            /**
             * The query at the quantised centre ([RA_STEP]/[DEC_STEP]) and
             * radius, rounded UP to [RADIUS_STEP] so the cone never shrinks
             * below the requested field. The magnitude limit is at least
             * [magnitudeLimit] of that radius.
             */
            public fun of(
                raDeg: Double,
                decDeg: Double,
                radiusDeg: Double,
                gmax: Double?,
            ): ConeQuery {
                // RA is wrapped into [0, 360) both before and after rounding. For example, 359.996
                // rounds to 360.00, which wraps to 0.00.
                val ra = (raDeg % 360.0).let { if (it < 0.0) it + 360.0 else it }
                    .let { ((it / RA_STEP).roundToLong() * RA_STEP) % 360.0 }
                    .let { if (it < 0.0) it + 360.0 else it }
                // Rounding cannot push the declination past the poles.
                val dec = ((decDeg / DEC_STEP).roundToLong() * DEC_STEP).coerceIn(-90.0, 90.0)
                // The epsilon makes an exact step still round up: 1.0 becomes ceil(1.01 / 0.05) ×
                // 0.05 = 1.05, not 1.0.
                val radius = ceil((radiusDeg + RADIUS_EPSILON) / RADIUS_STEP) * RADIUS_STEP
                // maxOf keeps the fainter limit. A caller's gmax can deepen the cone, never make
                // it shallower than the radius table. Null or non-finite uses the table alone.
                val limit = if (gmax != null && gmax.isFinite())
                    maxOf(gmax, magnitudeLimit(radius))
                else magnitudeLimit(radius)
                return ConeQuery(ra, dec, radius, limit)
            }
        }
    }

    public companion object {
        /** Every capability the mirror rotation, the network gate and the cache need together. */
        @JvmField
        public val REQUIRED_CAPABILITIES: Int =
            MirrorQueue.CAPABILITIES or NetworkGate.CAPABILITIES or BoundedFileCache.CAPABILITIES

        /** The layer descriptor of the Gaia stars. */
        public fun descriptor(): VectorLayer = GAIA_DESCRIPTOR

        /**
         * The faintest catalogued G magnitude of a cone of [radiusDeg]: the
         * wider the cone, the brighter the limit.
         */
        public fun magnitudeLimit(radiusDeg: Double): Double = when {
            // These thresholds receive the quantised radius, so a requested 0.48° (→ 0.50) still
            // gets 17.0, while 0.49° (→ 0.55) gets 15.0.
            radiusDeg <= 0.5 -> 17.0
            radiusDeg <= 1.5 -> 15.0
            radiusDeg <= 3.0 -> 13.0
            else -> 11.5
        }

        /**
         * VizieR's TSV answer as a [StarTable]: the RA_ICRS/DE_ICRS columns into
         * unit vectors, Gmag as the pins' magnitude. An answer without a
         * separator line of dashes and tabs is no star table — `null`, as for
         * a table the parser rejects. Rows with missing or non-numeric values
         * or a declination beyond ±90° are dropped.
         */
        public fun parseStarTable(text: String): StarTable? {
            // A dashed separator line is required before parsing, so answers without a table body
            // return null instead of an empty set.
            val hasSeparator = text.lineSequence()
                .any { line -> line.isNotEmpty() && line.all { it == '-' || it == '\t' } }
            if (!hasSeparator) return null
            // A table the parser rejects is no star table.
            val rows = try {
                parseTable(text, STAR_TABLE)
            } catch (_: Vizier.VizierException) {
                return null
            }
            // Directions are flat x, y, z triples. Star i sits at 3i and its magnitude at i.
            val directions = ArrayList<Double>(rows.size * 3)
            val magnitudes = ArrayList<Float>(rows.size)
            for (row in rows) {
                // Bad rows are skipped silently. A table whose rows are all dropped still returns
                // a non-null, empty StarTable, which counts as success and is cached.
                val ra = row[RA_COLUMN]?.toDoubleOrNull() ?: continue
                val dec = row[DEC_COLUMN]?.toDoubleOrNull() ?: continue
                val gmag = row[MAG_COLUMN]?.toDoubleOrNull() ?: continue
                if (!ra.isFinite() || !dec.isFinite() || dec !in -90.0..90.0 ||
                    !gmag.isFinite()
                ) continue
                val raRad = Math.toRadians(ra)
                val decRad = Math.toRadians(dec)
                // Standard spherical-to-Cartesian: ra 90°, dec 0° gives (0, 1, 0).
                directions.add(cos(decRad) * cos(raRad))
                directions.add(cos(decRad) * sin(raRad))
                directions.add(sin(decRad))
                magnitudes.add(gmag.toFloat())
            }
            return StarTable(directions.toDoubleArray(), magnitudes.toFloatArray())
        }

        /**
         * The production catalogue on the tile loader's cache store and
         * limiter, with its own fetcher and timeout.
         */
        public fun create(loader: HipsTileCache): VizierStarCatalog =
            VizierStarCatalog(
                source = loader.store,
                mirrorFetcher = TileFetcher(
                    loader.client.userAgent,
                    readTimeoutMs = DEFAULT_TIMEOUT_MILLIS,
                )::fetch,
                mirrorConfig = loader.throttle,
                timeoutMillis = DEFAULT_TIMEOUT_MILLIS,
            )

        private val GAIA_DESCRIPTOR = VectorLayer(
            id = "gaia-stars",
            label = "Gaia DR3 stars",
            credit = "ESA/Gaia/DPAC",
        )
    }
}

/**
 * Locale.ROOT keeps the decimal point a '.', so cache names and query URLs do not depend on the
 * default locale.
 */
private fun Double.formatFixed(digits: Int): String =
    "%.${digits}f".format(Locale.ROOT, this)

private const val CACHE_LAYER = "vizier/I/355/gaiadr3"
private const val STAR_TABLE = "I/355/gaiadr3"

/** The TSV endpoint path with the source table and the three columns. */
private const val ATTRIBUTION_SUFFIX = "/viz-bin/asu-tsv?-source=$STAR_TABLE" +
    "&-out=RA_ICRS,DE_ICRS,Gmag"

/** The quantisation steps shaping the cache files and stabilising the request. */
private const val RA_STEP = 0.01
private const val DEC_STEP = 0.01
private const val RADIUS_STEP = 0.05
private const val RADIUS_EPSILON = 0.01
private const val MAX_RADIUS_DEG = 4.0

private const val RA_COLUMN = "RA_ICRS"
private const val DEC_COLUMN = "DE_ICRS"
private const val MAG_COLUMN = "Gmag"

/**
 * The same 150 s is given to the fetcher in create and used for the timeout message.
 */
private const val DEFAULT_TIMEOUT_MILLIS = 150_000
