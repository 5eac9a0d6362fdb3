package com.taldarix.nightfront.ui

import com.taldarix.nightfront.update.FetchOutcome
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class UpdateCheckerTest {
    private val folder = Files.createTempDirectory("update-check")
    private val stamps = mutableListOf<Instant>()

    /** Settings kept in memory: checks on, nothing skipped. */
    private val settings = object : SettingsStore {
        override val isFlagSet = true
        override val text = ""
        override fun setFlag(value: Boolean) {}
        override fun setTimestamp(value: Instant) { stamps += value }
        override fun setText(value: String?) {}
    }

    private fun checker(outcome: FetchOutcome) = UpdateChecker(
        CoroutineScope(Dispatchers.Unconfined),
        environment = settings,
        httpClient = { outcome },
        manifestPath = { folder.resolve("update-manifest.json") },
        currentVersion = { "1.0.0" },
        platform = "linux",
        updatesDisabled = { false },
    )

    @Test
    fun `a fetch without an HTTP status falls back to the kept manifest, one with a status does not`() = runBlocking {
        val manifest = """{"schema": 1, "app": {"version": "1.2.0"}}"""
        val online = checker(FetchOutcome.Loaded(manifest))
        online.checkForUpdate()
        assertEquals("1.2.0", online.release?.version)

        val offline = checker(FetchOutcome.Failed("no network"))
        offline.checkForUpdate()
        assertEquals("1.2.0", offline.release?.version)

        val refused = checker(FetchOutcome.Failed("HTTP 404", httpStatus = 404))
        refused.checkForUpdate()
        assertNull(refused.release)
        assertEquals(3, stamps.size)
    }
}
