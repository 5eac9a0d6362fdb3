package com.taldarix.nightfront.skymap

import java.io.IOException
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The cache of already-fetched HiPS tiles, MOCs and `norder3` allsky images,
 * layered over a [BoundedFileCache].
 *
 * The cache populates only on cache miss: a hit never touches the network. A
 * fetched tile is validated — the leading image signature confirms a JPEG or PNG —
 * before it is cached and returned; a wrong-format answer is not cached.
 */
internal class HipsTileCache(
    val store: BoundedFileCache,
    val client: TileFetcher = TileFetcher(),
    val throttle: NetworkGate = NetworkGate(),
    private val baseUrl: String = System.getProperty("nightfront.mocserver.url", "https://alasky.cds.unistra.fr/MocServer/query"),
) {
    /** Count of tile/allsky answers rejected for not being a JPEG or PNG image. */
    val badResponseCount: Int
        get() = badResponses.get()

    private val badResponses = AtomicInteger()
    /**
     * The sets and counters here are concurrent because tiles may load on several threads at once.
     */
    private val warnedNames: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The most recent wrong-format answer. */
    @Volatile
    private var lastWarning: String? = null

    /** A MOC fetcher sharing this cache's transport and rate limiter. */
    fun createMocFetcher(): MocQueryClient = MocQueryClient(client, throttle, baseUrl)

    /** A tile fetcher sharing this cache's transport and rate limiter. */
    fun createTileFetcher(): SurveyLoader = SurveyLoader(client, throttle, createMocFetcher())

    /**
     * Removes a stored object from [survey]'s cache, if present. A local filesystem
     * survey stores nothing here, so this is a no-op for it.
     */
    fun removeCached(survey: HipsSurvey, name: String) {
        if (survey.folder != null) return
        store.remove(survey.id, name)
    }

    /**
     * The cache-file name that [loadTile] / [loadAllsky] store [key]'s data
     * under. An allsky key resolves to the survey's allsky file, matching
     * [allskyPath].
     */
    fun resolveTilePath(survey: HipsSurvey, key: HipsTexKey): String =
        if (key.isInvalid) {
            // An invalid key stands for the allsky image, so it must resolve to the same name
            // loadAllsky stores under.
            allskyPath(survey)
        } else {
            tileFileName(key.order, key.ipix, survey.format ?: "jpg")
        }

    private fun allskyPath(survey: HipsSurvey): String =
        "Norder3/Allsky.${survey.format ?: "jpg"}"

    /**
     * Loads one tile. [survey] is a local-filesystem survey when [HipsSurvey.folder]
     * is set — a directory of precached files, loaded straight from disk (no fetch,
     * no index, no retention). Otherwise [survey] is a remote survey: [HipsSurvey.id]
     * names its cache; a hit returns the bytes; a miss fetches via
     * [HipsSurvey.serviceUrls] and caches a validated image (a wrong-format answer
     * surfaces as [TileResult.Error] and is not cached), or — for a genuine absence —
     * records the miss so the tile is not re-fetched.
     */
    fun loadTile(survey: HipsSurvey, order: Int, ipix: Long): TileResult =
        loadFile(survey, tileFileName(order, ipix, survey.format ?: "jpg"))

    /**
     * Loads a survey's `norder3` allsky image under the same flat-cache
     * layout, using the survey's recorded format (default `jpg`).
     */
    fun loadAllsky(survey: HipsSurvey): TileResult = loadFile(survey, allskyPath(survey))

    /**
     * Loads a survey's coarse MOC. Only a survey that is not full-sky and whose kind
     * is `curated` or `id` has one; any other returns [CacheStatus.None] without
     * fetching. Otherwise the MOC is disk-cached as `moc-7.json` under the survey's id
     * like a tile; a genuinely absent MOC is [CacheStatus.None], while a
     * timeout / rate-limit / unrecognized body stays a transient miss
     * ([CacheStatus.Unavailable]) that a later call retries. A cached MOC is
     * re-parsed on hit, so an unparseable cached body is dropped (reported as
     * [CacheStatus.Unavailable]) and fetched again on a later call rather than
     * served broken forever.
     */
    fun loadMoc(survey: HipsSurvey): CacheStatus {
        if (survey.isFullSky || (survey.kind != "curated" && survey.kind != "id")) return CacheStatus.None
        val name = "moc-7.json"
        when (val cached = store.read(survey.id, name)) {
            is SipData.Present -> {
                // A cached MOC this build can't parse is discarded, so a later call fetches
                // it afresh; if a fresh fetch is still unparseable, the bad body is never
                // stored and the survey stays Unavailable rather than serving broken bytes.
                val grid = CellIndex.parse(String(cached.bytes, Charsets.UTF_8))
                if (grid != null) return CacheStatus.Present(grid)
                store.remove(survey.id, name)
                return CacheStatus.Unavailable
            }
            // Absent is a recorded 404 and ends here without a request; null means never seen and
            // falls through to the fetch.
            SipData.Absent -> return CacheStatus.None
            null -> {}
        }
        val url = baseUrl + "?ID=" + urlEncode(survey.id) + "&get=moc&fmt=json&order=7"
        // A refused ticket is transient: nothing is recorded, and a later call retries.
        val ticket = throttle.acquire() ?: return CacheStatus.Unavailable
        val result = client.fetch(url)
        // Release happens before the body is parsed. Only Unreachable counts as no connection, so
        // an HTTP error status still reports the network as up.
        throttle.release(ticket, reached = result !is FetchResult.Unreachable)
        return when (result) {
            is FetchResult.Found -> {
                val grid = CellIndex.parse(String(result.bytes, Charsets.UTF_8))
                if (grid != null) {
                    store.write(survey.id, name, result.bytes)
                    CacheStatus.Present(grid)
                } else {
                    // The unparseable body is not written, so the next call fetches it again
                    // instead of hitting a stored broken copy.
                    CacheStatus.Unavailable
                }
            }
            FetchResult.NotFound -> {
                // Recording the absence makes later reads return Absent, so the MOC is reported as
                // None without another request.
                store.markMissing(survey.id, name)
                CacheStatus.None
            }
            is FetchResult.Status, is FetchResult.Unreachable -> CacheStatus.Unavailable
        }
    }

    // A remote survey may list several mirrors; a cache miss walks them in order.
    // A validated image or a confirmed absence (404) ends the walk; a wrong-format
    // body, an error status or no answer moves on to the next mirror. The file name
    // is stored under [survey.id]'s cache. A `null` folder is a remote survey (HTTP
    // through the cache); a local-filesystem survey sets it and is read from disk
    // directly, with no fetch, index, or retention.
    private fun loadFile(survey: HipsSurvey, name: String): TileResult {
        survey.folder?.let { folder ->
            val path = Path.of(folder).resolve(name)
            // An absent precached file is Missing, so a partially-filled survey folder
            // degrades quietly; a read failure is an Error.
            return try {
                // A missing path or a directory both count as Missing rather than an error.
                if (Files.isRegularFile(path)) TileResult.Loaded(Files.readAllBytes(path)) else TileResult.Missing
            } catch (e: IOException) {
                TileResult.Error(connected = false)
            }
        }
        when (val cached = store.read(survey.id, name)) {
            is SipData.Present -> return TileResult.Loaded(cached.bytes)
            SipData.Absent -> return TileResult.Missing
            null -> {}
        }
        // With no mirrors there is nothing to ask, so no ticket is taken and no absence is
        // recorded.
        if (survey.serviceUrls.isEmpty()) return TileResult.Missing
        // A refused ticket reports connected = true, so rate limiting is not mistaken for no
        // network.
        val ticket = throttle.acquire() ?: return TileResult.Error(connected = true)
        // This stays false only when every mirror was unreachable; any answer, even an error
        // status, sets it.
        var connected = false
        var result: TileResult = TileResult.Error(connected = true)
        for (base in survey.serviceUrls) {
            // One rate-limit ticket covers the whole mirror walk, however many mirrors are tried.
            when (val fetched = client.fetch("$base/$name")) {
                is FetchResult.Found -> {
                    connected = true
                    if (isImage(fetched.bytes)) {
                        store.write(survey.id, name, fetched.bytes)
                        result = TileResult.Loaded(fetched.bytes)
                        break
                    }
                    // A wrong-format answer is a miss: never cached, and falls to the
                    // next mirror.
                    warnNotImage(survey, "$base/$name", fetched.bytes.size)
                    // A later mirror's outcome overwrites this, so the last failure seen is what a
                    // full walk without success returns.
                    result = TileResult.Error(connected = false)
                }
                FetchResult.NotFound -> {
                    // A confirmed absence is recorded for a permanent skip.
                    connected = true
                    store.markMissing(survey.id, name)
                    result = TileResult.Missing
                    break
                }
                is FetchResult.Status -> {
                    // The mirror answered but errored — try the next mirror.
                    connected = true
                    result = TileResult.Error(connected = false)
                }
                is FetchResult.Unreachable -> {} // transient — try the next mirror
            }
        }
        throttle.release(ticket, reached = connected)
        return result
    }

    private fun warnNotImage(survey: HipsSurvey, source: String, size: Int) {
        badResponses.incrementAndGet()
        val message =
            "$source answered with $size bytes that are not a JPEG or PNG image " +
                "(a sign-in page or a server error?)"
        lastWarning = message
        // add is true only for the first wrong-format answer per survey id, so each survey prints
        // at most one line; later ones are only counted and kept as lastWarning.
        if (warnedNames.add(survey.id)) {
            System.err.println("[sky-hips] $message; not cached, asked again later.")
        }
    }

    internal companion object {
        /** PNG magic number — 89 'P' 'N' 'G' 0D 0A 1A 0A. */
        private val SIGNATURE = byteArrayOf(
            0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
        )

        /**
         * A tile/allsky answer is accepted only when it starts with the JPEG
         * start-of-image marker (FF D8 FF) or the PNG magic, which rules out
         * e.g. an HTML error page served with a 200 status.
         */
        fun isImage(bytes: ByteArray): Boolean {
            return hasJpegSignature(bytes) || hasPngSignature(bytes)
        }

        /**
         * The length check comes first so a short or empty body is rejected instead of indexing
         * past its end.
         */
        private fun hasJpegSignature(bytes: ByteArray): Boolean {
            return bytes.size >= 3 &&
                bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() &&
                bytes[2] == 0xFF.toByte()
        }

        private fun hasPngSignature(bytes: ByteArray): Boolean {
            return bytes.size >= SIGNATURE.size &&
                SIGNATURE.indices.all { bytes[it] == SIGNATURE[it] }
        }

        /** `NorderL/DirD/NpixN.ext`, with `D = (N div 10000) * 10000`. */
        fun tileFileName(order: Int, ipix: Long, format: String): String {
            // Integer division buckets 10,000 tiles per directory: ipix 123456 at order 5 gives
            // "Norder5/Dir120000/Npix123456.jpg".
            val dir = ipix / 10_000 * 10_000
            return "Norder$order/Dir$dir/Npix$ipix.$format"
        }

        /**
         * Form encoding keeps reserved characters in an id inside the ID parameter; a space
         * becomes '+'.
         */
        fun urlEncode(value: String): String {
            return URLEncoder.encode(value, Charsets.UTF_8)
        }
    }
}
