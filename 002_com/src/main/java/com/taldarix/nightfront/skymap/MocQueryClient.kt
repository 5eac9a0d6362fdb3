package com.taldarix.nightfront.skymap

/** عميل MocServer لاكتشاف مسوحات HiPS: البحث بكلمات مفتاحيّة عن مسوحات [SkySurvey] صالحة،
 *  وجلبُ سجلّ واحد وفق المعرّف. */
class MocQueryClient(
    private val config: TileFetcher = TileFetcher(),
    private val http: NetworkGate = NetworkGate(),
    private val baseUrl: String = BASE_URL,
) {
    /** البحث عن مسوحات صوريّة تطابق [query] في المعرّف أو العنوان أو المجموعة. */
    fun searchRecords(query: String, maxRec: Int = 100): QueryOutcome<List<SkySurvey>> {
        // Every character other than letters, digits and / . _ + [ ] - becomes a space, so "M31,
        // Andromeda!" yields the terms M31 and Andromeda.
        val terms = query.replace(Regex("[^\\p{L}\\p{N}/._+\\[\\]-]+"), " ").trim()
            .split(' ').filter { it.isNotEmpty() }
        // A query with no usable terms returns NotFound without touching the network.
        if (terms.isEmpty()) return QueryOutcome.NotFound
        // The terms become one ordered wildcard pattern: M31 and DSS give *M31*DSS*, so both must
        // appear, in that order.
        val star = terms.joinToString("*", prefix = "*", postfix = "*")
        // Only image products that publish a HiPS service URL are matched, and the server is asked
        // to ignore case.
        val expr = "dataproduct_type=image&&hips_service_url=*" +
                "&&(ID=$star||obs_title=$star||obs_collection=$star)"
        val outcome = request(
            baseUrl + "?expr=" + UrlCodec.encode(expr) +
                "&casesensitive=false&get=record&MAXREC=$maxRec",
        )
        return when (outcome) {
            // سجلٌّ بلا معرّف أو بلا مسحٍ صالحٍ يُسقَط
            is QueryOutcome.Found -> {
                val found = PropertiesParser.parse(outcome.body)
                    .mapNotNull { entry ->
                        entry.id?.let { PropertiesParser.toSurvey(entry, "id", it) }
                            ?.takeIf { it.isUsable() }
                    }
                if (found.isEmpty()) QueryOutcome.NotFound
                else QueryOutcome.Found(found)
            }
            QueryOutcome.NotFound -> QueryOutcome.NotFound
            is QueryOutcome.Unavailable -> outcome
        }
    }

    /** جلبُ السجلّ الذي معرّفه [id] بعد تشذيبه. */
    fun findRecord(id: String): QueryOutcome<ServerEntry> {
        val needle = id.trim()
        // The response may hold several records, so only one whose ID equals the trimmed input
        // exactly is accepted.
        val outcome = request(baseUrl + "?ID=" + UrlCodec.encode(needle) + "&get=record")
        return when (outcome) {
            is QueryOutcome.Found ->
                PropertiesParser.parse(outcome.body).firstOrNull { it.id == needle }
                    ?.let { QueryOutcome.Found(it) }
                    ?: QueryOutcome.NotFound
            QueryOutcome.NotFound -> QueryOutcome.NotFound
            is QueryOutcome.Unavailable -> outcome
        }
    }

    /** طلبٌ عبر بوّابة الشبكة؛ غياب الإذن يعني عدم الاتّصال. */
    private fun request(url: String): QueryOutcome<String> {
        // Without a permit no fetch is made. The outcome is Unavailable with its first flag set,
        // the same as an unreachable host.
        val permit = http.permit() ?: return QueryOutcome.Unavailable(true, "offline")
        val result = config.fetch(url)
        // تعذّرُ الوصول وحده يُبلَّغ للبوّابة فشلاً
        http.report(permit, result !is FetchResult.Unreachable)
        // The first Unavailable argument is true only for connectivity failures. An HTTP error
        // status gives false.
        return when (result) {
            is FetchResult.Found -> QueryOutcome.Found(String(result.bytes, Charsets.UTF_8))
            FetchResult.NotFound -> QueryOutcome.NotFound
            is FetchResult.Status -> QueryOutcome.Unavailable(false, "HTTP ${result.code}")
            is FetchResult.Unreachable -> QueryOutcome.Unavailable(true, result.detail)
        }
    }

    companion object {
        private const val BASE_URL: String = "https://alasky.cds.unistra.fr/MocServer/query"
    }
}
