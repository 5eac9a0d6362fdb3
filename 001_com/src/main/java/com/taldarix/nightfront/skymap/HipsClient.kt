/*
 * Performs one HTTP GET per call and sorts the outcome into a FetchResult: the body for 2xx
 * replies, NotFound for 404 or 410, the bare status for other codes, -1 for a malformed URL, and
 * Unreachable for I/O failures. The body is buffered in memory, and passing maxBytes aborts the
 * read with an IOException that also becomes Unreachable.
 */
package com.taldarix.nightfront.skymap

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI

/**
 * Fetches documents over HTTP GET, following redirects and refusing replies larger than
 * [maxBytes].
 */
class HipsClient(
    val userAgent: String = "NightFront (sky map; HiPS client)",
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 30_000,
    private val maxBytes: Int = 64 * 1024 * 1024,
) {
    fun fetch(url: String): FetchResult {
        // Set once connect() returns, so Unreachable can tell a failed connection apart from a
        // failure while reading the status or body.
        var connected = false
        return try {
            val connection = URI.create(url).toURL().openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = connectTimeoutMs
                connection.readTimeout = readTimeoutMs
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("User-Agent", userAgent)
                connection.setRequestProperty("Accept", "*/*")
                connection.connect()
                connected = true
                val status = connection.responseCode
                when {
                    status in 200..299 -> connection.inputStream.use { FetchResult.Found(readLimited(it)) }
                    status == 404 || status == 410 -> FetchResult.NotFound
                    else -> FetchResult.Status(status)
                }
            } finally {
                // Runs for each outcome once the connection object exists, including the oversize
                // abort thrown from readLimited.
                connection.disconnect()
            }
        } catch (e: IOException) {
            // Also reports whether connect() had completed before the failure.
            FetchResult.Unreachable("${e::class.simpleName}: ${e.message.orEmpty()}".take(300), connected)
        } catch (e: IllegalArgumentException) {
            FetchResult.Status(-1)
        }
    }

    private fun readLimited(stream: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            out.write(buffer, 0, read)
            // Checked after each write, so up to one 16 KiB buffer past maxBytes is held before
            // the abort.
            if (out.size() > maxBytes) throw IOException("reply larger than $maxBytes bytes")
        }
        return out.toByteArray()
    }
}
