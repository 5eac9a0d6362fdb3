/*
 * Serves a manifest from a local HttpServer and loads it through the feed URL named by a system
 * property. It checks that UpdatePolicy picks an installer and decides when a release counts as
 * newer. Staging accepts a download only when its size and SHA-256 match, and a plain http
 * download is refused.
 */
package com.taldarix.nightfront.update

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull

class UpdatePolicyTest {
    private val installer = "installer bytes".toByteArray()
    /**
     * The SHA-256 of the installer bytes, written as lowercase hex.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(installer).joinToString("") { "%02x".format(it) }
    private val manifest = """{"schema":1,"app":{"version":"2.1.0","notes":"http://not-https/notes","installers":[
        {"platform":"linux","kind":"appimage","url":"http://example.invalid/a.AppImage","size":1,"sha256":"${"0".repeat(64)}"},
        {"platform":"linux","kind":"deb","url":"https://example.invalid/dl/nightfront.deb","size":${installer.size},"sha256":"${sha.uppercase()}"}]}}"""

    @Test
    fun `the feed named by the property offers a newer release and its download is checked by size and SHA-256`() {
        // The server binds to loopback on port 0, which lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/latest.json") { exchange ->
            val bytes = manifest.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The property redirects the feed URL and is cleared in the finally block, along with
        // stopping the server.
        System.setProperty("nightfront.update.url", "http://127.0.0.1:${server.address.port}/latest.json")
        val outcome = try {
            ManifestFetcher("test").load(UpdatePolicy.manifestUrl())
        } finally {
            System.clearProperty("nightfront.update.url")
            server.stop(0)
        }
        val doc = ManifestDocument.parse(assertIs<FetchOutcome.Loaded>(outcome).text)
        // The http AppImage is passed over for the https deb; the notes are no https link.
        val offer = UpdatePolicy.offerFor(doc, "2.0.9", null, "linux", appImageFirst = true)!!
        assertEquals(UpdateOffer("2.1.0", null, doc!!.app!!.installers[1]), offer)
        // A current version of "2.1" matches 2.1.0, so no offer is made.
        assertNull(UpdatePolicy.offerFor(doc, "2.1", null, "linux", false))
        // Even from version 1.0, no offer is made when the second argument is "v2.1.0".
        assertNull(UpdatePolicy.offerFor(doc, "1.0", "v2.1.0", "linux", false))

        val dir = Files.createTempDirectory("update-test")
        // The staged file is named after the last segment of the installer URL.
        val staged = ReleaseSource { installer.inputStream() }.stage(offer.installer!!, dir)
        assertEquals(dir.resolve("nightfront.deb"), assertIs<ManifestResult.Verified>(staged).file)
        // "installer bytez" has the same length as the real bytes, so only the hash check can
        // refuse it, and the refused download leaves no file behind.
        val tampered = ReleaseSource { "installer bytez".byteInputStream() }.stage(offer.installer, dir)
        assertIs<ManifestResult.Refused>(tampered)
        assertEquals(false, Files.exists(dir.resolve("nightfront.deb")))
        // Opening a plain http URL throws IOException.
        assertFailsWith<IOException> { HttpStreamFetcher("test").open("http://127.0.0.1/x.deb") }
    }
}
