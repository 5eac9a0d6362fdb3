/*
 * Turns an https URL into a byte stream and rejects any other scheme before a connection is
 * opened. `open` sends a GET with timeouts and checks the status. It wraps the body so that
 * closing the stream also releases the connection, so callers must close what they get back.
 */
package com.taldarix.nightfront.update

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException

/** Opens a stream of the bytes at a URL. */
fun interface StreamFetcher {
    fun open(url: String): InputStream
}

/** [StreamFetcher] over HttpURLConnection: one HTTPS GET that follows redirects and sends
 *  [userAgent]; the returned stream disconnects the connection when closed. */
class HttpStreamFetcher(
    private val userAgent: String,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 60_000,
) : StreamFetcher {
    override fun open(url: String): InputStream {
        val uri = try {
            URI(url)
        } catch (e: URISyntaxException) {
            throw IOException("bad URL", e)
        }
        // A URL with no scheme has a null scheme, and a null compared with "https" gives false, so
        // such URLs are rejected here too.
        if (!uri.scheme.equals("https", ignoreCase = true)) throw IOException("not an https link")
        val conn = uri.toURL().openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = connectTimeoutMs
        conn.readTimeout = readTimeoutMs
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", userAgent)
        // Reading `responseCode` sends the request. On a non-2xx status the connection is dropped
        // before the throw, so no open connection is left behind.
        val status = conn.responseCode
        if (status !in 200..299) {
            conn.disconnect()
            throw IOException("HTTP $status")
        }
        return DisconnectingStream(conn.inputStream, conn)
    }

    private class DisconnectingStream(
        private val stream: InputStream,
        private val connection: HttpURLConnection,
    ) : InputStream() {
        override fun read(): Int = stream.read()
        override fun read(b: ByteArray, off: Int, len: Int): Int = stream.read(b, off, len)
        override fun close() {
            try {
                stream.close()
            } finally {
                connection.disconnect()
            }
        }
    }
}
