/*
 * Runs AstrometryClient against an in-process HttpServer on the loopback interface that answers
 * the astrometry.net API paths with canned JSON and a FITS-style WCS header. One client solves a
 * blank picture, and the test checks the parsed WCS, the submission and job ids and the exact
 * order of requests. It then makes login fail, checks the failure kind and that the API key stays
 * out of the detail, and finally checks that a blank key is turned away.
 */
package com.taldarix.nightfront.skymap

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.net.InetSocketAddress
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class AstrometryClientTest {
    @Test
    fun `solves through the astrometry_net API on a local server`() {
        // FITS headers are 80-character cards with no line breaks, so each card is padded to 80
        // and all are joined.
        val wcs = listOf("SIMPLE  = T", "CTYPE1  = 'RA---TAN'", "CTYPE2  = 'DEC--TAN'",
            "CRVAL1  = 83.82", "CRVAL2  = -5.39", "CRPIX1  = 60.5", "CRPIX2  = 40.5",
            "CD1_1   = -1E-3", "CD1_2   = 0.0", "CD2_1   = 0.0", "CD2_2   = 1E-3", "END")
            .joinToString("") { it.padEnd(80) }
        // Paths the server saw, in order; the final count shows which calls reached it.
        val paths = mutableListOf<String>()
        var loginOk = true
        // Port 0 lets the system pick a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            paths += exchange.requestURI.path
            val body = when (exchange.requestURI.path) {
                "/api/login" -> if (loginOk) """{"status":"success","session":"s3cr3t"}"""
                    else """{"status":"error","message":"bad apikey KEY123"}"""
                "/api/upload" -> """{"status":"success","subid":41}"""
                "/api/submissions/41" -> """{"jobs":[7]}"""
                "/api/jobs/7" -> """{"status":"success"}"""
                "/wcs_file/7" -> wcs
                else -> "{}"
            }.toByteArray(Charsets.ISO_8859_1)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
            exchange.close()
        }
        server.start()
        try {
            val picture = Files.createTempFile("frame", ".png")
            ImageIO.write(BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", picture.toFile())
            // pollIntervalMs 10 keeps the wait between status polls short.
            val client = AstrometryClient("KEY123", "http://127.0.0.1:${server.address.port}", pollIntervalMs = 10)
            val request = AstrometryNetRequest(picture, 3.6, 83.8, -5.4)
            val solved = assertIs<AstrometryNetResult.AstrometryNetSolved>(client.solve(request, CancelToken()))
            assertEquals(83.82, solved.wcs.crval1)
            assertEquals(120 to 80, solved.wcs.width to solved.wcs.height)
            assertEquals(listOf(41L, 7L), listOf(solved.submissionId, solved.jobId))
            // Login, upload, submission lookup, job status and WCS download, each requested once.
            assertEquals(listOf("/api/login", "/api/upload", "/api/submissions/41", "/api/jobs/7", "/wcs_file/7"), paths)

            loginOk = false
            val refused = assertIs<AstrometryNetResult.AstrometryFailed>(client.solve(request, CancelToken()))
            assertEquals(SolveErrorKind.LOGIN_FAILED, refused.reason)
            // The server's error message quotes the key, and the client must not pass it into
            // detail.
            assertFalse("KEY123" in refused.detail)
            // A key of a single space is reported as no key.
            assertIs<AstrometryNetResult.AstrometryNoApiKey>(
                AstrometryClient(" ", "http://127.0.0.1:1").solve(request, CancelToken()))
            // The failed login adds exactly one request, so nothing after login was tried; the
            // blank-key client points at port 1 and never reaches this server.
            assertTrue(paths.size == 6)
        } finally {
            server.stop(0)
        }
    }
}
