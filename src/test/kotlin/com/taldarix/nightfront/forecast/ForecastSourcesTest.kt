/*
 * Exercises the forecast sources: how the resolver chooses by id and key, the 7Timer and
 * Astrospheric parsers fed by LocalHttp, and the caching wrapper. withUrl sets a URL property only
 * for the length of one block and clears it in finally, so a failing assertion cannot leave the
 * override in place for later tests. Time is passed in as a clock lambda, which lets the tests
 * move now forward without waiting.
 */
package com.taldarix.nightfront.forecast

import com.taldarix.nightfront.model.Location
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ForecastSourcesTest {
    private val site = Location(45.5, -73.6)

    /**
     * The property is cleared afterward, not restored to an earlier value.
     */
    private fun <T> withUrl(property: String, url: String, block: () -> T): T {
        System.setProperty(property, url)
        try { return block() } finally { System.clearProperty(property) }
    }

    @Test
    fun `the resolver picks 7Timer without a key, Astrospheric with one, and the stub by id`() {
        // A blank key counts as no key.
        val keyless = ForecastSourceResolver.resolve(null, "  ")
        assertEquals("7timer", keyless.id)
        assertIs<CachedForecastSource>(keyless.provider)
        val keyed = ForecastSourceResolver.resolve(null, "secret")
        assertEquals("astrospheric", keyed.id)
        assertEquals(AstrosphericForecastSource.CACHE_KEY, keyed.cacheTag)
        // Asking for astrospheric without a key falls back to 7timer.
        assertEquals("7timer", ForecastSourceResolver.resolve("astrospheric", null).id)
        // The id is trimmed and matched regardless of case.
        val stub = ForecastSourceResolver.resolve(" STUB ", null)
        assertIs<SyntheticForecastSource>(stub.provider)
        assertNull(stub.cacheTag)
        assertTrue(ForecastSourceResolver.resolve("none", null).isNone)
    }

    @Test
    fun `7Timer slots start at the run base, with the scales inverted so that higher is better`() {
        val init = "2026121600"
        val json = """{"product":"astro","init":"$init","dataseries":[
            {"timepoint":3,"cloudcover":1,"seeing":1,"transparency":8},
            {"timepoint":6,"cloudcover":9,"seeing":8,"transparency":1}]}"""
        // The init value names the run base at 00 UTC, and each timepoint counts hours from it, so
        // timepoint 3 is base + 10 800.
        val base = Instant.parse("2026-12-16T00:00:00Z").epochSecond
        val slots = LocalHttp(200, json).use { server ->
            withUrl("nightfront.7timer.url", server.url) {
                // The clock stands one hour after the run base, well within a day.
                runBlocking { SevenTimerForecastSource(clock = { base + 3600 }).fetchSlots(site) }
            }
        }
        assertEquals(listOf(base + 3 * 3600L, base + 6 * 3600L), slots.map { it.epochSec })
        // Cloud cover keeps its order (1 below 9), while seeing (1 vs 8) and transparency (8 vs 1)
        // both come out reversed.
        assertTrue(slots[0].cloudCoverPct < slots[1].cloudCoverPct)
        assertTrue(slots[0].seeing > slots[1].seeing)
        assertTrue(slots[0].transparency < slots[1].transparency)
    }

    @Test
    fun `a 7Timer run older than a day or an error status is refused`() {
        val json = """{"init":"2026121600","dataseries":[]}"""
        val base = Instant.parse("2026-12-16T00:00:00Z").epochSecond
        LocalHttp(200, json).use { server ->
            withUrl("nightfront.7timer.url", server.url) {
                assertFailsWith<ForecastException> {
                    // 90 000 s is 25 h after the run base, past the one-day limit.
                    runBlocking { SevenTimerForecastSource(clock = { base + 90_000 }).fetchSlots(site) }
                }
            }
        }
        LocalHttp(503, "down").use { server ->
            withUrl("nightfront.7timer.url", server.url) {
                // A 503 status is refused even without a clock.
                assertFailsWith<ForecastException> { runBlocking { SevenTimerForecastSource().fetchSlots(site) } }
            }
        }
    }

    @Test
    fun `Astrospheric hours become slots and the key and fields go in the request`() {
        // The second hour's timestamp does not parse, so that entry is skipped; cloud 35.6 comes
        // back as 35, and transparency 0 and seeing 5 both come back as 8.
        val json = """{"HourlyForecast":[
            {"UTCForecastHour":"2026-12-16T01:00:00Z","Cloud":{"ActualValue":35.6},"Transparency":{"ActualValue":0},
             "Seeing":{"ActualValue":5},"Wind":{"ActualValue":12.0}},
            {"UTCForecastHour":"not a time","Cloud":{"ActualValue":1}}],
            "APICreditCostOfCall":65,"APICreditsRemainingToday":935}"""
        // Set by the callMetrics callback with the credit cost of the call and the credits left.
        var metrics: CallMetrics? = null
        LocalHttp(200, json).use { server ->
            val slots = withUrl("nightfront.astrospheric.url", server.url) {
                runBlocking { AstrosphericForecastSource("k1", callMetrics = { metrics = it }).fetchSlots(site) }
            }
            assertEquals(1, slots.size)
            val slot = slots.single()
            assertEquals(Instant.parse("2026-12-16T01:00:00Z").epochSecond, slot.epochSec)
            assertEquals(35, slot.cloudCoverPct)
            assertEquals(8, slot.transparency)
            assertEquals(8, slot.seeing)
            assertEquals(12, slot.windSpeedKmh)
            assertTrue(server.lastBody!!.contains("k1") && server.lastBody!!.contains("Transparency"))
        }
        // The credits left are reported together with the name of the field they came from; the
        // last field is null here.
        assertEquals(CallMetrics(65, 935, "APICreditsRemainingToday", null), metrics)
    }

    @Test
    fun `a cached forecast is served until it is stale, and a refresh fetches again`() {
        // Each upstream call returns a slot stamped 1000 plus the call count, so a fresh fetch
        // differs from a cached one.
        var calls = 0
        val upstream = object : ForecastProvider {
            override suspend fun fetchSlots(location: Location) =
                listOf(ForecastSlot(1_000L + calls++, 10, 5, 5, 3))
            override suspend fun fetchSlotsOnDate(location: Location, date: java.time.LocalDate) = fetchSlots(location)
        }
        var now = 10_000L
        val home = System.getProperty("user.home")
        // The cache lives under user.home, so a temp directory keeps this test's cache apart.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString())
        try {
            val cached = CachedForecastSource(upstream, "test-tag", maxAgeSeconds = 3600, clock = { now })
            val first = runBlocking { cached.fetchSlots(site) }
            // 600 s later the 3600 s maximum age has not passed, so the cached slots come back
            // without calling upstream.
            now += 600
            assertEquals(first, runBlocking { cached.fetchSlots(site) })
            assertEquals(1, calls)
            // 7800 s after the first fetch the entry is stale, and upstream is called again.
            now += 7200
            runBlocking { cached.fetchSlots(site) }
            assertEquals(2, calls)
            // refresh = true fetches even though the cache entry is still fresh.
            runBlocking { cached.fetchForecastWithRefresh(site, refresh = true) }
            assertEquals(3, calls)
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
