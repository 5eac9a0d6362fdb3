package com.taldarix.nightfront.skymap

/**
 * Client for the CDS MocServer HiPS registry: [HttpFetcher] (gated by [ConnectionPool]) fetches,
 * [HipsSourceParser] reads the returned records.
 *
 * Every lookup returns a [LookupResult] that distinguishes a definite [LookupResult.NotFound] from an
 * [LookupResult.Unavailable] (gated/no-route or server error).
 */
class CatalogClient(
    private val options: HttpFetcher = HttpFetcher(),
    private val gate: ConnectionPool = ConnectionPool(),
    private val baseUrl: String = BASE_URL,
) {
    /**
     * Looks up a single HiPS record by its exact HiPS identifier. [LookupResult.NotFound] when no
     * record carries that exact id; [LookupResult.Unavailable] on gated/no-route or server error.
     */
    fun findById(id: String): LookupResult<HipsProperties> {
        // The trimmed id is used both in the query and in the exact match below, so surrounding
        // whitespace never causes a NotFound.
        val body = fetchBody(baseUrl + "?ID=" + HipsTileCache.encodeQuery(id.trim()) + "&get=record")
        return when (body) {
            is LookupResult.Unavailable -> body
            LookupResult.NotFound -> LookupResult.NotFound
            is LookupResult.Found -> {
                // Only a record whose identifier equals the trimmed id counts; a body with no such
                // record yields NotFound.
                val record = HipsSourceParser.parseProperties(body.value)
                    .firstOrNull { it.identifier == id.trim() }
                if (record != null) {
                    LookupResult.Found(record)
                } else {
                    LookupResult.NotFound
                }
            }
        }
    }

    /**
     * Searches the registry for [text] as a substring across identifier, title and collection,
     * restricted to image HiPS records that carry a `hips_service_url`. [maxRecords] bounds the
     * result set. Records without an identifier or that do not build a valid survey are skipped.
     *
     * Returns [LookupResult.NotFound] when nothing matches, and [LookupResult.Unavailable] only on
     * gated/no-route or server error.
     */
    fun searchRecords(text: String, maxRecords: Int = 100): LookupResult<List<HipsSurvey>> {
        // Everything except letters, digits and / . _ + [ ] - becomes a space, so characters like
        // &, |, =, * and parentheses never reach the expression.
        val term = Regex("[^\\p{L}\\p{N}/._+\\[\\]-]+").replace(text, " ").trim()
        val words = term.split(' ').filter { it.isNotEmpty() }
        // Blank or all-punctuation text answers NotFound without any request.
        if (words.isEmpty()) return LookupResult.NotFound
        // Words become one in-order wildcard pattern, e.g. "m31 andromeda" gives
        // "*m31*andromeda*".
        val pattern = words.joinToString(separator = "*", prefix = "*", postfix = "*")
        val expr = "dataproduct_type=image&&hips_service_url=*&&(ID=$pattern||obs_title=$pattern" +
            "||obs_collection=$pattern)"
        val url = baseUrl + "?expr=" + HipsTileCache.encodeQuery(expr) +
            "&casesensitive=false&get=record&MAXREC=" + maxRecords
        val body = fetchBody(url)
        return when (body) {
            is LookupResult.Unavailable -> body
            LookupResult.NotFound -> LookupResult.NotFound
            is LookupResult.Found -> {
                val sources = HipsSourceParser.parseProperties(body.value).mapNotNull { record ->
                    record.identifier
                        ?.let { identifier -> HipsSourceParser.buildUncurated(record, "id", identifier) }
                        ?.takeIf { it.isValid }
                }
                // An answer whose records all lack an identifier or are invalid is reported as
                // NotFound, not Unavailable.
                if (sources.isEmpty()) LookupResult.NotFound else LookupResult.Found(sources)
            }
        }
    }

    /**
     * Executes a gated GET and maps the outcome to a [LookupResult]: a body to [LookupResult.Found],
     * a not-found answer to [LookupResult.NotFound], other server responses to an online
     * [LookupResult.Unavailable], and a gated/connection failure to an offline [LookupResult.Unavailable].
     */
    private fun fetchBody(url: String): LookupResult<String> {
        // Without a lease no request is made, and the result counts as offline.
        val lease = gate.acquire() ?: return LookupResult.Unavailable(true, "offline")
        val outcome = options.fetch(url)
        // Only a Failure counts against the gate; NotFound and HTTP error answers still show the
        // server was reachable.
        gate.release(lease, success = outcome !is HttpOutcome.Failure)
        return when (outcome) {
            is HttpOutcome.Success -> LookupResult.Found(String(outcome.bytes, Charsets.UTF_8))
            HttpOutcome.NotFound -> LookupResult.NotFound
            is HttpOutcome.HttpError -> LookupResult.Unavailable(false, "HTTP ${outcome.code}")
            is HttpOutcome.Failure -> LookupResult.Unavailable(true, outcome.detail)
        }
    }

    companion object {
        private const val BASE_URL = "https://alasky.cds.unistra.fr/MocServer/query"
    }
}
