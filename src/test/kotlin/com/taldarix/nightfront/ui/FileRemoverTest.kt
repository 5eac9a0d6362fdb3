/*
 * Checks that FileRemover.scheduleRemoval, given a config, deletes only the seasonal plan files
 * named for sites the config does not list. user.home is moved to the temporary folder and
 * restored afterwards.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.LocationConfig
import com.taldarix.nightfront.app.SessionConfig
import com.taldarix.nightfront.app.SiteEntryConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FileRemoverTest {
    @Test
    fun `closing a tab removes the seasonal plans of the sites its config no longer lists`() {
        val home = System.getProperty("user.home")
        val dir = Files.createTempDirectory("tab")
        System.setProperty("user.home", dir.toString())
        try {
            val config = dir.resolve("m31.json").toFile()
            // The config lists only the site with the id home.
            val session = SessionConfig(
                location = LocationConfig(47.0, 8.0),
                nightDate = "2026-01-01",
                targets = emptyList(),
                sites = listOf(SiteEntryConfig(id = "home")),
            )
            config.writeText(Json.encodeToString(SessionConfig.serializer(), session))
            // Creates three plan files: one without a site suffix, one for home and one for away.
            val plans = listOf("m31.seasonal-plan.json", "m31.seasonal-plan.home.json", "m31.seasonal-plan.away.json")
                .map { dir.resolve(it).toFile().apply { writeText("{}") } }
            val done = CountDownLatch(1)
            // The callback runs on Dispatchers.Default, and the latch lets the test wait up to ten
            // seconds for it.
            FileRemover.scheduleRemoval(config, callbackDispatcher = Dispatchers.Default) { done.countDown() }
            assertTrue(done.await(10, TimeUnit.SECONDS))
            // Only the plan for the unlisted site away is gone; the plan without a suffix and the
            // plan for home remain.
            assertEquals(listOf(true, true, false), plans.map { it.exists() })
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
