package com.taldarix.nightfront.transit

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.CIOEngineConfig
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.time.Instant

/**
 * Keeps the elements cache ([TransitElementsCache]) fresh by fetching both catalogs, the ExoClock
 * and the NASA Exoplanet Archive, when [fetchAll] is called.
 *
 * Each fetched section is stamped with the time passed to [fetchAll] (now by default) rather than
 * with either source's generation time. [fetchAll] reports a per-source outcome so the UI can say
 * *what* refreshed. One source failing never loses the other: a source that errors keeps whatever
 * that source already had in the cache.
 */
class ElementFetcher(
    private val client: HttpClient = createClient()
) {
    /** One source's contribution to a fetch. */
    data class FetchOutcome(
        val source: String,
        val ok: Boolean,
        /** Planets this source has in the cache after the fetch (fresh, or the cached count). */
        val planetCount: Int,
        /** Status line for the UI. Includes the number of planets a source left out. */
        val message: String
    )

    data class FetchResult(val outcomes: List<FetchOutcome>)

    /**
     * Fetches the sources one after another and writes them into the shared cache file once, at
     * the end, and only if at least one source succeeded. A source that errors keeps whatever that
     * source already had in the cache; if the write fails, every fetched source reports the failure
     * instead of a success the cache never received.
     * Network and parse failures are reported through the returned outcomes.
     */
    suspend fun fetchAll(
        cache: TransitElementsCache,
        now: Instant = Instant.now()
    ): FetchResult {
        /**
         * The cache is read once, before any fetch, so each failing source can report the planet
         * count it already had. Nothing is written until the loop ends.
         */
        val cached = cache.readOrEmpty()
        val outcomes = mutableListOf<FetchOutcome>()
        val sections = mutableListOf<TransitElementsSection>()
        for ((source, url, parse) in SOURCES) {
            // This is 0 when the cache has no section for this source yet.
            val cachedCount = cached.findSection(source)?.planets?.size ?: 0
            try {
                val response = client.prepareGet(url) {
                    header("User-Agent", USER_AGENT)
                }.execute()
                // A non-2xx response is not parsed; the status code goes into the message.
                if (!response.status.isSuccess()) {
                    outcomes += FetchOutcome(
                        source, ok = false, planetCount = cachedCount,
                        message = "$source answered ${response.status.value}; kept the cached elements"
                    )
                    continue
                }
                val result = parse(response.bodyAsText())
                // An empty parse counts as a failure. Its section is never added, so a result with
                // no planets cannot replace cached elements.
                if (result.planets.isEmpty()) {
                    outcomes += FetchOutcome(
                        source, ok = false, planetCount = cachedCount,
                        message = "$source returned no usable planet; kept the cached elements"
                    )
                    continue
                }
                sections += TransitElementsSection(
                    source = source,
                    fetchedAtUtc = TransitElementsCache.formatInstant(now),
                    planets = result.planets,
                    skipped = result.skipped
                )
                // This totals the counts in skipped. For example, skipped counts of 3 and 2 give
                // "(5 left out)".
                val leftOut = result.skipped.values.sum()
                outcomes += FetchOutcome(
                    source, ok = true, planetCount = result.planets.size,
                    message = "$source: ${result.planets.size} planets" +
                        if (leftOut > 0) " ($leftOut left out)" else ""
                )
            } catch (e: Exception) {
                outcomes += FetchOutcome(
                    source, ok = false, planetCount = cachedCount,
                    message = "$source could not be fetched (${e.message ?: e::class.simpleName}); " +
                        "kept the cached elements"
                )
            }
        }
        /**
         * If every source failed, the cache file is left untouched. No empty write happens and no
         * timestamps are bumped.
         */
        if (outcomes.any { it.ok }) {
            try {
                // Only sections fetched in this run go into the fold, so a source that failed adds
                // nothing here. The sections are applied in the order of SOURCES.
                cache.update { file -> sections.fold(file) { acc, section -> cache.replaceSection(acc, section) } }
            } catch (e: Exception) {
                // A fetched source must not be reported as a refreshed success if its elements
                // were never written. Re-read the file so each outcome reports what is on disk.
                val current = cache.readOrEmpty()
                // Outcomes that already failed pass through unchanged. Fetched ones report what is
                // on disk, or 0 if that source has no section there.
                return FetchResult(outcomes.map { outcome ->
                    if (!outcome.ok) outcome else outcome.copy(
                        ok = false,
                        planetCount = current.findSection(outcome.source)?.planets?.size ?: 0,
                        message = "${outcome.source} was fetched but the cache ${cache.path} could not be " +
                            "written (${e.message})"
                    )
                })
            }
        }
        return FetchResult(outcomes)
    }

    companion object {
        /**
         * The fixed sources, in the order they are fetched; each pairs its source id (the section
         * key in the cache file) with its endpoint and its body -> [ParseResult] parser.
         */
        private val SOURCES: List<Triple<String, String, (String) -> ParseResult>> get() = listOf(
            Triple("ExoClock",
                System.getProperty("nightfront.exoclock.url", "https://www.exoclock.space/database/planets_json"),
                { body -> ExoClockParser.parseCatalog(body) }),
            Triple("NASA Exoplanet Archive",
                ExoplanetCatalog.url,
                { body -> ExoplanetCatalog.parsePlanets(body) })
        )

        private const val USER_AGENT =
            "NightFront (transit predictor; fetched on the user's request)"

        /** The default client: the CIO engine with a two-minute request timeout. */
        fun createClient(): HttpClient = HttpClient(CIO, ::configureClient)

        private fun configureClient(config: HttpClientConfig<CIOEngineConfig>) {
            config.engine(::configureEngine)
        }

        private fun configureEngine(config: CIOEngineConfig) {
            // The value is in milliseconds: 120_000 ms is two minutes per request.
            config.requestTimeout = 120_000
        }
    }
}
