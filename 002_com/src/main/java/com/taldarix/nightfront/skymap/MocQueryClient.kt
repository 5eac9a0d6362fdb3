/*
 * Queries a MocServer endpoint for HiPS survey records and turns the text replies into parsed
 * entries. Both public methods go through request, which takes a permit from the network gate,
 * fetches with the tile fetcher, releases the permit and maps the fetch result to a ValueLookup.
 * searchRecords keeps only valid survey sources, while findRecord keeps the entry whose identifier
 * equals the trimmed id. Unavailable outcomes pass through both methods unchanged.
 */
package com.taldarix.nightfront.skymap

import java.net.URLEncoder

/** عميل MocServer لاكتشاف مسوحات HiPS: البحث بكلمات مفتاحيّة عن مسوحات [HipsSurvey] صالحة،
 *  وجلبُ سجلّ واحد وفق المعرّف. */
class MocQueryClient(
    private val config: TileFetcher = TileFetcher(),
    private val http: NetworkGate = NetworkGate(),
    private val baseUrl: String = BASE_URL,
) {
    /** البحث عن مسوحات صوريّة تطابق [query] في المعرّف أو العنوان أو المجموعة. */
    fun searchRecords(query: String, maxRec: Int = 100): ValueLookup<List<HipsSurvey>> {
        // Every run of characters other than letters, digits and / . _ + [ ] - becomes a space, so
        // "M31, Hα" yields the terms M31 and Hα.
        val terms = query.replace(Regex("[^\\p{L}\\p{N}/._+\\[\\]-]+"), " ").trim()
            .split(' ').filter { it.isNotEmpty() }
        // A query with no usable terms returns NotFound without any network call.
        if (terms.isEmpty()) return ValueLookup.NotFound
        // The terms M31 and Hα become *M31*Hα*, which matches them in that order with anything
        // between.
        val star = terms.joinToString("*", prefix = "*", postfix = "*")
        val expr = "dataproduct_type=image&&hips_service_url=*" +
                "&&(ID=$star||obs_title=$star||obs_collection=$star)"
        val outcome = request(
            baseUrl + "?expr=" + URLEncoder.encode(expr, Charsets.UTF_8) +
                "&casesensitive=false&get=record&MAXREC=$maxRec",
        )
        return when (outcome) {
            // سجلٌّ بلا معرّف أو بلا مسحٍ صالحٍ يُسقَط
            is ValueLookup.Found<String> -> {
                val found = HipsSourceParser.parseProperties(outcome.value)
                    .mapNotNull { entry ->
                        entry.identifier?.let { HipsSourceParser.buildSource(entry, "id", it) }
                            ?.takeIf { it.isValid }
                    }
                // A reply whose records all fail is reported as NotFound, never as an empty Found.
                if (found.isEmpty()) ValueLookup.NotFound
                else ValueLookup.Found(found)
            }
            ValueLookup.NotFound -> ValueLookup.NotFound
            is ValueLookup.Unavailable -> outcome
        }
    }

    /** جلبُ السجلّ الذي معرّفه [id] بعد تشذيبه. */
    fun findRecord(id: String): ValueLookup<HipsProperties> {
        val needle = id.trim()
        val outcome = request(baseUrl + "?ID=" + URLEncoder.encode(needle, Charsets.UTF_8) + "&get=record")
        // The reply may hold several records, and only an exact match on the trimmed id is
        // returned.
        return when (outcome) {
            is ValueLookup.Found<String> ->
                HipsSourceParser.parseProperties(outcome.value).firstOrNull { it.identifier == needle }
                    ?.let { ValueLookup.Found(it) }
                    ?: ValueLookup.NotFound
            ValueLookup.NotFound -> ValueLookup.NotFound
            is ValueLookup.Unavailable -> outcome
        }
    }

    /** طلبٌ عبر بوّابة الشبكة؛ غياب الإذن يعني عدم الاتّصال. */
    private fun request(url: String): ValueLookup<String> {
        // Without a permit nothing is fetched, and the result is marked with true and "offline".
        val permit = http.acquire() ?: return ValueLookup.Unavailable(true, "offline")
        val result = config.fetch(url)
        // تعذّرُ الوصول وحده يُبلَّغ للبوّابة فشلاً
        http.release(permit, result !is FetchResult.Unreachable)
        // An HTTP status error is marked false, while an unreachable server is marked true.
        return when (result) {
            is FetchResult.Found -> ValueLookup.Found(String(result.bytes, Charsets.UTF_8))
            FetchResult.NotFound -> ValueLookup.NotFound
            is FetchResult.Status -> ValueLookup.Unavailable(false, "HTTP ${result.code}")
            is FetchResult.Unreachable -> ValueLookup.Unavailable(true, result.detail)
        }
    }

    companion object {
        /**
         * The system property nightfront.mocserver.url replaces the default endpoint when it is
         * set.
         */
        private val BASE_URL: String = System.getProperty("nightfront.mocserver.url", "https://alasky.cds.unistra.fr/MocServer/query")
    }
}
