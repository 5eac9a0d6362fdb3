package com.taldarix.nightfront.forecast

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A loopback HTTP server answering every request with [status] and [body]; the last request's
 *  query and body are kept for the test to check. */
class LocalHttp(private val status: Int, private val body: String) : AutoCloseable {
    var lastQuery: String? = null
    var lastBody: String? = null
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            lastQuery = ex.requestURI.rawQuery
            lastBody = ex.requestBody.readBytes().decodeToString()
            val bytes = body.toByteArray()
            val json = body.trimStart().let { it.startsWith("{") || it.startsWith("[") }
            ex.responseHeaders.add("Content-Type", if (json) "application/json" else "text/csv")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)
}
