package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.store.FileBackedCache
import com.taldarix.nightfront.store.LocalStore
import java.io.IOException
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Online retrieval of display tiles and coverage MOCs for HiPS surveys that have no
 * local pixels: [fetchMoc] (the survey footprint), [loadAllsky] (the whole-sky
 * overview), [loadTile] (one tile).
 *
 * Answers are cached in [store]. A tile that is not cached is asked of the survey's
 * mirrors in order until one answers. Mirrors that fail are backed off with a doubling
 * delay, and a backed-off mirror is asked again as a single probe once its wait has ended.
 */
internal class HipsTileLoader(
    val store: BoundedFileCache,
    val http: TileFetcher = TileFetcher(),
    val limiter: NetworkGate = NetworkGate(),
    private val baseUrl: String = System.getProperty("nightfront.mocserver.url", "https://alasky.cds.unistra.fr/MocServer/query"),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** A loader whose tiles are kept in the folder of [params] under its disk cap, beside its local store. */
    constructor(params: TileCacheConfig) :
        this(BoundedFileCache(params.root, params.capBytes, params.dbPath?.let { LocalStore(it.parent) }))

    /** Per-mirror failure bookkeeping. */
    private sealed interface MirrorState {
        /** A fetch failed; wait until [retryAtMs], and [probing] marks the one allowed probe in flight. */
        class Backoff(val retryAtMs: Long, val backoffMs: Long, val probing: Boolean) : MirrorState

        /** The mirror's properties answered as a HiPS server at [atMs]. */
        class Outage(val atMs: Long) : MirrorState
    }

    companion object {
        private val PNG_SIGNATURE =
            byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

        /** Whether [bytes] start with a JPEG or PNG signature. */
        fun isImage(bytes: ByteArray): Boolean = isJpeg(bytes) || isPng(bytes)

        private fun isJpeg(bytes: ByteArray): Boolean =
            bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()

        /**
         * The size check comes first, so a short body never indexes past its end.
         */
        private fun isPng(bytes: ByteArray): Boolean =
            bytes.size >= PNG_SIGNATURE.size && PNG_SIGNATURE.indices.all { bytes[it] == PNG_SIGNATURE[it] }

        /**
         * The delay before the next probe, doubled from the last one's delay up to
         * ten minutes; the first yields one minute.
         */
        fun retryDelay(ms: Long): Long =
            if (ms <= 0) 60_000 else minOf(ms * 2, 600_000)
        /** The Norder and Dir directories plus the tile file name of an order and pixel. */
        fun tileName(order: Int, pixel: Long, ext: String): String =
            "Norder${order}/Dir${pixel / 10000 * 10000}/Npix$pixel.$ext"

        fun urlEncode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)

    }

    /**
     * Per server, the keys whose fetch failed and were not cached; the flag marks
     * the entries that any recovery of that server clears.
     */
    private val absentByServer = ConcurrentHashMap<String, ConcurrentHashMap<String, Boolean>>()

    /** Server ids already warned about, so a dead server warns once until it answers again. */
    private val warnedServers = ConcurrentHashMap.newKeySet<String>()

    /** Guards [mirrorStates]. */
    private val lock = Any()

    /** The message of the last recorded failure. */
    @Volatile
    private var lastNotice: String? = null

    /** The count of failed keys not yet cleared. */
    val pendingCount: Int get() = absentByServer.values.sumOf { it.size }

    /** Remembered fetch failures, per mirror URL. Guarded by [lock]. */
    private val mirrorStates = HashMap<String, MirrorState>()

    /** Per server, when the outage of one of its mirrors began; taken when the server answers again. */
    private val outageStartedAt = ConcurrentHashMap<String, Long>()

    /** Listeners fired as (serverId, cache keys) when a response of that server comes back. */
    private val recoveryListeners = CopyOnWriteArrayList<(String, List<String>) -> Unit>()

    /** A MOC query client sharing this loader's fetcher, gate and base URL. */
    fun createSource():
        MocQueryClient = MocQueryClient(http, limiter, baseUrl)

    /** A survey loader sharing this loader's fetcher and gate. */
    fun createCatalogue():
        SurveyLoader = SurveyLoader(http, limiter, createSource())

    /** Register [listener] to fire when a response of the keyed server comes back. */
    fun addRecoveryListener(listener: (String, List<String>) -> Unit) {
        recoveryListeners.add(listener)
    }

    /** Unregister a previously added [listener]. */
    fun removeRecoveryListener(listener: (String, List<String>) -> Unit) {
        recoveryListeners.remove(listener)
    }

    /** Evict one cache key of the named survey; a survey with local pixels is left alone. */
    fun evictTile(window: HipsSurvey, name: String) {
        // Local pixels are never cached here, so there is nothing to evict.
        window.folder?.let { return }
        store.remove(window.id, name)
    }

    /** Where the tile of [image] is stored, relative to the tile root. */
    fun tilePath(window: HipsSurvey, image: HipsTexKey): String =
        if (image.isInvalid) allskyPath(window) else tileName(image.order, image.ipix, window.format ?: "jpg")

    /** The whole-sky tiles sit in the Norder3 directory beside its tiles. */
    private fun allskyPath(window: HipsSurvey): String =
        "Norder3/Allsky.${window.format ?: "jpg"}"

    /**
     * Fetch the order-7 coverage MOC of a curated or id survey, as a cache hit when present.
     */
    fun fetchMoc(window: HipsSurvey): FrameLookup {
        if (!window.isFullSky && (window.kind == "curated" || window.kind == "id")) {
            val name = "moc-7.json"
            val shared = store.backend?.let { backend ->
                FileBackedCache.stringCache(backend, store.drawer(window.id).resolve(name), "hips-moc/" + window.id, name)
            }
            if (shared != null) {
                // A shared cache that cannot be read falls through to the local store. A body that
                // does not parse is dropped from both caches.
                runCatching { shared.load { it } }.getOrNull()?.let { body ->
                    return CellIndex.parse(body)?.let { FrameLookup.Found(it) }
                        ?: FrameLookup.Unavailable.also {
                            shared.clear()
                            store.remove(window.id, name)
                        }
                }
            }
            when (val cached = store.read(window.id, name)) {
                is SipData.Present -> {
                    return CellIndex.parse(String(cached.bytes, Charsets.UTF_8))?.let { FrameLookup.Found(it) }
                        ?: FrameLookup.Unavailable.also { store.remove(window.id, name) }
                }
                // Missing means an earlier fetch answered 404, so the MocServer is not asked
                // again.
                SipData.Absent -> {
                    return FrameLookup.None
                }
                null -> {
                    // Not cached yet: ask the MocServer.
                }
            }
            val url = baseUrl + "?ID=" + urlEncode(window.id) + "&get=moc&fmt=json&order=7"
            val ticket = limiter.acquire() ?: return FrameLookup.Unavailable
            val fetch = http.fetch(url)
            limiter.release(ticket, fetch !is FetchResult.Unreachable)
            return when (fetch) {
                is FetchResult.Found -> {
                    // A body that does not parse as a MOC is not cached, so the next call fetches
                    // it again.
                    CellIndex.parse(String(fetch.bytes, Charsets.UTF_8))?.let { moc ->
                        FrameLookup.Found(moc).also {
                            if (shared == null) {
                                store.write(window.id, name, fetch.bytes)
                            } else {
                                shared.save(String(fetch.bytes, Charsets.UTF_8)) { store.write(window.id, name, fetch.bytes) }
                            }
                        }
                    } ?: FrameLookup.Unavailable
                }
                FetchResult.NotFound -> {
                    // Only a 404 is cached as absent. Other statuses and unreachable servers
                    // return Unavailable with nothing stored.
                    FrameLookup.None.also { store.markMissing(window.id, name) }
                }
                is FetchResult.Status, is FetchResult.Unreachable -> {
                    FrameLookup.Unavailable
                }
            }
        }
        // Surveys that skip the MOC, or whose origin is neither curated nor id, never query the
        // MocServer.
        return FrameLookup.None
    }

    /**
     * Load the display tile for [pixel] at [order], as a cache hit when present.
     */
    fun loadTile(window: HipsSurvey, order: Int, pixel: Long): TileFetchResult =
        readTile(window, tileName(order, pixel, window.format ?: "jpg"))

    /**
     * Load the whole-sky tile (HiPS order 3), as a cache hit when present.
     */
    fun loadAllsky(window: HipsSurvey): TileFetchResult =
        readTile(window, allskyPath(window))

    /** Read [name] from the survey's local pixels or the cache, or fetch it from its mirrors. */
    private fun readTile(window: HipsSurvey, name: String): TileFetchResult {
        window.folder?.let { root ->
            val file = Path.of(root).resolve(name)
            return try {
                // Local pixels are never cached, and a missing file is Absent.
                if (Files.isRegularFile(file)) TileFetchResult.Present(Files.readAllBytes(file)) else TileFetchResult.Absent
            } catch (_: IOException) {
                TileFetchResult.Unavailable(offline = false)
            }
        }
        when (val cached = store.read(window.id, name)) {
            is SipData.Present -> return TileFetchResult.Present(cached.bytes)
            SipData.Absent -> return TileFetchResult.Absent
            null -> {
                // Not cached yet: ask the mirrors.
            }
        }
        // A survey with no mirrors counts as Absent, and nothing is cached for it.
        if (window.serviceUrls.isEmpty()) return TileFetchResult.Absent
        val choice = pickMirrors(window)
        // Every mirror is backed off and none is due. No ticket is taken and no request is sent.
        if (choice.bases.isEmpty()) {
            recordOutage(
                window,
                name,
                "every mirror of ${window.id} is down (each is asked again when its backoff ends)",
                prepared = true,
            )
            return TileFetchResult.Unavailable(offline = false)
        }
        // With no ticket, the probe reservation is released, or the mirror could not be probed
        // again.
        val ticket = limiter.acquire() ?: run {
            choice.probe?.let(::beginProbe)
            return TileFetchResult.Unavailable(offline = true)
        }
        var responded = false
        var result: TileFetchResult = TileFetchResult.Unavailable(offline = true)
        var firstNotFound: String? = null
        var probeConcluded = false
        val unanswered = mutableListOf<String>()
        for (mirror in choice.bases) {
            val isProbe = mirror == choice.probe
            when (val fetch = http.fetch("$mirror/$name")) {
                is FetchResult.Found -> {
                    responded = true
                    // A body that is not an image counts as an answer but not a success: the
                    // mirror joins unanswered, so it is judged after the loop, and nothing is
                    // cached.
                    if (!isImage(fetch.bytes)) {
                        recordOutage(
                            window,
                            name,
                            "$mirror/$name answered with ${fetch.bytes.size} bytes that are not a JPEG or PNG image " +
                                "(a sign-in page or a server error?)",
                            prepared = false,
                        )
                        unanswered += mirror
                        result = TileFetchResult.Unavailable(offline = false)
                        continue
                    }
                    if (isProbe) probeConcluded = true
                    // Only a backoff is cleared; an Outage record stays, so a 404 from this mirror
                    // within five minutes is still trusted.
                    clearAbsent(mirror)
                    onMirrorRecovered(window, name)
                    store.write(window.id, name, fetch.bytes)
                    result = TileFetchResult.Present(fetch.bytes)
                    break
                }
                FetchResult.NotFound -> {
                    responded = true
                    if (isProbe) probeConcluded = true
                    // An untrusted 404 does not mark the key absent; the next mirror is asked
                    // instead. firstNotFound is overwritten, so it keeps the latest such URL.
                    if (!shouldTryMirror(window, mirror, isProbe)) {
                        firstNotFound = "$mirror/$name"
                        result = TileFetchResult.Unavailable(offline = false)
                        continue
                    }
                    onMirrorRecovered(window, name)
                    store.markMissing(window.id, name)
                    result = TileFetchResult.Absent
                    break
                }
                is FetchResult.Status -> {
                    responded = true
                    unanswered += mirror
                    result = TileFetchResult.Unavailable(offline = false)
                }
                is FetchResult.Unreachable -> unanswered += mirror
            }
        }
        // Failures are recorded only when at least one mirror gave an HTTP answer; if every mirror
        // was unreachable, no mirror is backed off, because nothing separates a dead mirror from a
        // lost connection.
        if (responded) {
            for (mirror in unanswered) {
                // The probe that did not give a usable answer is always backed off again with its
                // delay doubled, e.g. 2 minutes becomes 4. Other mirrors are judged only if they
                // are not already backed off, so their delay is not doubled on every fetch.
                if (mirror == choice.probe) {
                    recordFailure(window, mirror, outage = false, forceBackoff = true)
                    probeConcluded = true
                } else if (!isAbsent(mirror)) {
                    recordFailure(window, mirror, probeProperties(mirror), forceBackoff = false)
                }
            }
        }
        // A probe that ended without an answer keeps no reservation, so a later fetch may probe it
        // again, since its wait has already ended.
        choice.probe?.takeIf { !probeConcluded }?.let(::beginProbe)
        // The second argument says whether any mirror answered, just as fetchMoc reports whether
        // the MocServer was reachable.
        limiter.release(ticket, responded)
        // The 404 becomes an outage notice only if no later mirror stored the tile or a trusted
        // absence.
        firstNotFound?.takeIf { result is TileFetchResult.Unavailable }?.let {
            recordOutage(
                window,
                name,
                "$it answered 404 while its server's properties did not answer (a server outage?)",
                prepared = true,
            )
        }
        return result
    }

    /**
     * The mirrors a fetch may ask: every mirror that is not backed off, plus at most
     * one backed-off mirror whose wait has ended, reserved as the probe.
     */
    private fun pickMirrors(window: HipsSurvey): MirrorChoice = synchronized(lock) {
        val now = clock()
        var probe: String? = null
        val mirrors = mutableListOf<String>()
        for (mirror in window.serviceUrls) {
            val state = mirrorStates[mirror] as? MirrorState.Backoff
            if (state == null) {
                mirrors += mirror
            } else if (probe == null && !state.probing && now >= state.retryAtMs) {
                probe = mirror
                mirrors += mirror
                mirrorStates[mirror] = MirrorState.Backoff(
                    state.retryAtMs,
                    state.backoffMs,
                    probing = true,
                )
            }
        }
        MirrorChoice(mirrors, probe)
    }

    /** Whether mirror [name] is backed off. */
    private fun isAbsent(name: String): Boolean = synchronized(lock) {
        mirrorStates[name] is MirrorState.Backoff
    }

    /** Forget the backoff of mirror [name], as a recovery. */
    private fun clearAbsent(name: String) = synchronized(lock) {
        if (mirrorStates[name] is MirrorState.Backoff) mirrorStates.remove(name)
    }

    /** Release the probe reservation of mirror [name] so a later fetch may probe it. */
    private fun beginProbe(name: String) = synchronized(lock) {
        val state = mirrorStates[name]
        if (state is MirrorState.Backoff && state.probing) {
            mirrorStates[name] = MirrorState.Backoff(
                state.retryAtMs,
                state.backoffMs,
                probing = false,
            )
        }
    }

    /**
     * Clear the failures recorded for [name] of this [window]'s server, and when the
     * server answers again after an outage, hand the keys cached as absent since to
     * the recovery listeners.
     */
    private fun onMirrorRecovered(window: HipsSurvey, name: String) {
        absentByServer[window.id]?.let { keys ->
            keys.remove(name)
            // Entries stored with prepared = true are cleared on any recovery. Entries stored with
            // false are cleared only when their own key loads.
            keys.entries.removeIf { it.value }
            // Once no failed key is left, the server may warn again on its next failure.
            if (keys.isEmpty()) warnedServers.remove(window.id)
        }
        // The keys stored since just before the outage began (two seconds of clock slack).
        outageStartedAt.remove(window.id)?.let { started ->
            val keys = store.keysSince(window.id, started - 2_000)
            if (keys.isEmpty()) return
            System.err.println(
                "[sky-hips] ${window.id} answers again; ${keys.size} tile(s) cached as " +
                    "absent during its outage are asked for again.",
            )
            // Each listener runs in runCatching, so one that throws stops neither the rest nor the
            // fetch.
            for (listener in recoveryListeners) runCatching { listener(window.id, keys) }
        }
    }

    /**
     * Whether a mirror's 404 is to be trusted: yes while its properties answered within
     * the last five minutes, no for a backed-off mirror that is not the probe; otherwise
     * its properties decide, and the outcome is recorded.
     */
    private fun shouldTryMirror(window: HipsSurvey, name: String, isProbe: Boolean): Boolean {
        val now = clock()
        val state = synchronized(lock) { mirrorStates[name] }
        when (state) {
            is MirrorState.Outage -> {
                // An Outage record older than five minutes falls through, and the properties are
                // fetched again.
                if (now - state.atMs < 300_000L) return true
            }
            is MirrorState.Backoff -> {
                if (!isProbe) return false
            }
            null -> {
                // No record: first encounter of the mirror.
            }
        }
        // A mirror whose properties still answer as a HiPS server means the 404 describes the tile.
        val hosting = probeProperties(name)
        // If the properties answer, the mirror leaves any backoff for Outage(now). Otherwise a
        // probe doubles its delay, and a mirror with no record starts at one minute.
        recordFailure(window, name, outage = hosting, forceBackoff = isProbe)
        return hosting
    }

    /** Whether [name] hosts HiPS at all, by fetching its properties. */
    private fun probeProperties(name: String): Boolean =
        when (val fetch = http.fetch("$name/properties")) {
            is FetchResult.Found -> HipsSourceParser.parseMerged(String(fetch.bytes, Charsets.UTF_8))
                .properties.keys.any { it.startsWith("hips_") }
            else -> false
        }

    /**
     * Record a failure of mirror [name]: [outage] notes that its properties answered;
     * otherwise it is backed off with a doubling delay.
     */
    private fun recordFailure(window: HipsSurvey, name: String, outage: Boolean, forceBackoff: Boolean) {
        synchronized(lock) {
            val now = clock()
            val previous = mirrorStates[name]
            if (outage) {
                mirrorStates[name] = MirrorState.Outage(now)
            } else if (previous !is MirrorState.Backoff || forceBackoff) {
                val backoffMs = retryDelay((previous as? MirrorState.Backoff)?.backoffMs ?: 0L)
                mirrorStates[name] = MirrorState.Backoff(
                    now + backoffMs,
                    backoffMs,
                    probing = false,
                )
                // A mirror that goes from Outage into backoff marks when its server's outage
                // began. merge with takeLater keeps the later start when several mirrors of the
                // server fail.
                if (previous is MirrorState.Outage) {
                    outageStartedAt.merge(window.id, previous.atMs, ::takeLater)
                }
            }
        }
    }

    /** A failed fetch of a server: cache nothing, ask again later, and warn once per server. */
    private fun recordOutage(
        window: HipsSurvey,
        name: String,
        note: String,
        prepared: Boolean,
    ) {
        // The flag stays in place until a recovery clears it, so pendingCount includes it.
        absentByServer.computeIfAbsent(window.id) { ConcurrentHashMap() }[name] = prepared
        lastNotice = note
        // add returns false while the server is still warned, so each outage prints one line.
        if (warnedServers.add(window.id)) {
            System.err.println("[sky-hips] $note; not cached, asked again later.")
        }
    }

    private class MirrorChoice(
        val bases: List<String>,
        val probe: String?,
    )

}

private fun takeLater(left: Long, right: Long): Long = if (left >= right) left else right
