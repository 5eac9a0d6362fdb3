/*
 * Checks that NasaPowerClimateSource turns an hourly cloud series, served by a local HTTP server,
 * into monthly clear fractions. It then checks that ClimateCache saves that profile and finds it
 * again by latitude and longitude. The series runs hourly for a year plus half a day, so every
 * month has data and January's last night has hours on both sides.
 */
package com.taldarix.nightfront.climate

import com.taldarix.nightfront.forecast.LocalHttp
import com.taldarix.nightfront.model.Location
import java.nio.file.Files
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class NasaPowerClimateTest {
    @Test
    fun `a year of hourly cloud becomes monthly clear fractions over dark hours, and is cached`() {
        // 80 % cloud in January, 20 % in every other month, keyed yyyyMMddHH in UTC.
        val hours = buildList {
            var t = Instant.parse("2025-01-01T00:00:00Z").epochSecond
            while (t <= Instant.parse("2026-01-01T12:00:00Z").epochSecond) {
                val key = CloudCoverAggregator.formatHourKey(t)
                // Characters 4 and 5 of the hour key are the month, so January hours of the first
                // year get 80 % cloud.
                add("\"$key\":${if (key.substring(4, 6) == "01" && key.startsWith("2025")) 80.0 else 20.0}")
                t += 3600
            }
        }
        val body = """{"properties":{"parameter":{"CLOUD_AMT":{${hours.joinToString(",")}}}}}"""
        val site = Location(45.5, -73.6)
        val profile = LocalHttp(200, body).use { server ->
            System.setProperty("nightfront.nasapower.url", server.url)
            try {
                runBlocking { NasaPowerClimateSource(years = 1, endYear = 2025).fetchProfile(site) }
            } finally {
                System.clearProperty("nightfront.nasapower.url")
            }
        }
        // January's last night runs into February's clearer hours.
        assertEquals(0.2, profile.getClearFractionForMonth(0), 0.03)
        // Index 6 is July, which had 20 % cloud in every hour, so its clear fraction is exactly
        // 0.8.
        assertEquals(0.8, profile.getClearFractionForMonth(6), 1e-9)
        assertTrue(profile.source.contains("2025"))

        val home = System.getProperty("user.home")
        // user.home points at a temporary directory so the cache file is written there rather than
        // in the real home.
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        try {
            assertTrue(ClimateCache.saveProfile(profile).isSuccess)
            assertEquals(profile.monthlyClearFraction, ClimateCache.findProfile(45.5, -73.6)?.monthlyClearFraction)
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
