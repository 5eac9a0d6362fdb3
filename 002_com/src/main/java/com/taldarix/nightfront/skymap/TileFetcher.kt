package com.taldarix.nightfront.skymap

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI

/**
 * Fetches one byte blob over HTTP for the HiPS tile client.
 *
 * Returns a [FetchResult] instead of throwing: a 2xx reply is
 * [FetchResult.Found], a 404 or 410 is [FetchResult.NotFound], any
 * other status is [FetchResult.Status], and a transport failure is
 * [FetchResult.Unreachable]. Nothing is retried.
 */
class TileFetcher(
    val userAgent: String = "NightFront (sky map; HiPS client)",
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 30_000,
    /** Hard cap on a reply body, to keep a misbehaving endpoint
     *  from ballooning memory. */
    private val maxBytes: Int = 64 * 1024 * 1024,
) {
    fun fetch(url: String): FetchResult {
        // Set once the connection is established; reported with a
        // transport failure.
        var readAny = false
        return try {
            // URI.create throws IllegalArgumentException on malformed text, which is mapped to
            // Status(-1) below.
            val conn = URI.create(url).toURL().openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "GET"
                conn.connectTimeout = connectTimeoutMs
                conn.readTimeout = readTimeoutMs
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", userAgent)
                conn.setRequestProperty("Accept", "*/*")
                conn.connect()
                // Set only after connect() returns. An Unreachable result then tells a failure
                // before the connection (false) from one while reading the status or body (true).
                readAny = true
                val code = conn.responseCode
                when (code) {
                    in 200..299 -> FetchResult.Found(conn.inputStream.use { it.readBody() })
                    HttpURLConnection.HTTP_NOT_FOUND,
                    HttpURLConnection.HTTP_GONE -> FetchResult.NotFound
                    else -> FetchResult.Status(code)
                }
            } finally {
                // Runs on every path, including when reading the body throws.
                conn.disconnect()
            }
        } catch (e: IOException) {
            FetchResult.Unreachable("${e::class.simpleName}: ${e.message.orEmpty()}".take(300), readAny)
        } catch (e: IllegalArgumentException) {
            // Malformed URL — not a transport failure; report as a status
            // so the caller treats it like any other unusable reply.
            FetchResult.Status(-1)
        }
    }

    private fun InputStream.readBody(): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            // Checked after each write, so the buffer can exceed maxBytes by at most one 16 KiB
            // chunk before the throw. The IOException then yields Unreachable.
            if (out.size() > maxBytes) throw IOException("reply larger than $maxBytes bytes")
        }
        return out.toByteArray()
    }

    companion object
}
