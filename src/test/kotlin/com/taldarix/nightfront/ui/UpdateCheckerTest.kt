/*
 * Starts an HttpServer on loopback serving a manifest for version 2.1.0 with one Linux package.
 * UpdateChecker is told the current version is 2.0.0 and reads the feed address from a system
 * property. The nightfront.update.disabled property turns the check off while set. finally clears
 * both properties and stops the server.
 */
package com.taldarix.nightfront.ui

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class UpdateCheckerTest {
    private val manifest = """{"schema":1,"app":{"version":"2.1.0","installers":[
        {"platform":"linux","kind":"deb","url":"https://example.invalid/nightfront.deb","size":1,"sha256":"${"0".repeat(64)}"}]}}"""

    @Test
    fun `the start-up check offers the feed's newer release unless the JVM switch is on`() = runBlocking {
        // Port 0 lets the system pick a free port, read back through server.address.port. A
        // backlog of 0 uses the default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/latest.json") { ex ->
            val bytes = manifest.toByteArray()
            // The declared length must equal the byte count written.
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Settings with checks turned on and setters that store nothing.
        val settings = object : SettingsStore {
            override val isFlagSet = true
            override val text = ""
            override fun setFlag(value: Boolean) {}
            override fun setTimestamp(value: Instant) {}
            override fun setText(value: String?) {}
        }
        val dir = Files.createTempDirectory("update-check")
        // The manifest is cached in the temporary directory.
        val checker = UpdateChecker(this, settings, manifestPath = { dir.resolve("m.json") }, currentVersion = { "2.0.0" }, platform = "linux", appImage = false)
        System.setProperty("nightfront.update.url", "http://127.0.0.1:${server.address.port}/latest.json")
        try {
            System.setProperty("nightfront.update.disabled", "true")
            checker.checkForUpdate()
            assertNull(checker.availableRelease)
            System.clearProperty("nightfront.update.disabled")
            checker.checkForUpdate()
            // Once the switch is cleared, the same checker offers 2.1.0 as newer than 2.0.0.
            assertEquals("2.1.0", checker.availableRelease?.version)
        } finally {
            System.clearProperty("nightfront.update.url")
            System.clearProperty("nightfront.update.disabled")
            server.stop(0)
        }
    }
}
