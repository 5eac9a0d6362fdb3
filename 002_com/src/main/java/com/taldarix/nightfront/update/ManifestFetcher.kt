/*
 * Loads manifest text and returns expected failures as a FetchOutcome instead of throwing. A file
 * URL is read straight from disk, and any other URL goes through an uncached GET. Both paths pass
 * through `readBody`'s size cap, and the connection is disconnected in a `finally` block.
 */
package com.taldarix.nightfront.update

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.Files
import java.nio.file.Path

/** Manifest fetch: one GET of the manifest URL, or a direct read of a file:// URL. I/O and
 *  URL errors come back as a [FetchOutcome.Failed] instead of an exception. */
class ManifestFetcher(
    private val userAgent: String,
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 15_000,
) : ManifestLoader {

    override fun load(url: String): FetchOutcome = try {
        val uri = URI(url)
        // For a URL with no scheme, this comparison is false. `toURL` then throws
        // IllegalArgumentException, which is reported as "bad URL".
        if (uri.scheme.equals("file", ignoreCase = true)) {
            // file:// URLs are read straight from disk.
            val text = Files.newInputStream(Path.of(uri)).use { stream ->
                readBody(stream)
            }
            FetchOutcome.Loaded(text)
        } else {
            val conn = uri.toURL().openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "GET"
                conn.connectTimeout = connectTimeoutMs
                conn.readTimeout = readTimeoutMs
                conn.instanceFollowRedirects = true
                conn.useCaches = false
                conn.setRequestProperty("User-Agent", userAgent)

                val status = conn.responseCode
                if (status !in 200..299) {
                    // Only this branch sets `httpStatus`, and the body is left unread.
                    FetchOutcome.Failed("HTTP $status", httpStatus = status)
                } else {
                    val text = conn.inputStream.use { stream -> readBody(stream) }
                    FetchOutcome.Loaded(text)
                }
            } finally {
                conn.disconnect()
            }
        }
    } catch (e: IOException) {
        // Each message is cut to 300 characters. An exception with a null message yields just its
        // class name, a colon and a space.
        FetchOutcome.Failed("${e::class.simpleName}: ${e.message ?: ""}".take(300))
    } catch (e: IllegalArgumentException) {
        FetchOutcome.Failed("bad URL: ${e.message ?: ""}".take(300))
    } catch (e: URISyntaxException) {
        FetchOutcome.Failed("bad URL: ${e.message ?: ""}".take(300))
    }

    /** Reads the whole body, refusing anything larger than [MAX_BODY_BYTES]. */
    private fun readBody(stream: InputStream): String {
        // The read asks for one byte past the limit. At most 262,144 bytes are accepted, so
        // receiving 262,145 means the body is too large.
        val bytes = stream.readNBytes(MAX_BODY_BYTES + 1)
        if (bytes.size > MAX_BODY_BYTES) throw IOException("manifest larger than $MAX_BODY_BYTES bytes")
        return bytes.decodeToString()
    }

    private companion object {
        const val MAX_BODY_BYTES = 256 * 1024
    }
}
