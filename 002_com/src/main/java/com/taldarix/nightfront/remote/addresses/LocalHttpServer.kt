/*
 * Serves HTTP on the JDK's built-in server. start binds the address, runs exchanges on four daemon
 * threads and sends every path to dispatchExchange. That method reads the request body under a
 * size cap, builds an ApiRequest for the caller's handler and writes the returned ApiResponse back
 * as UTF-8 JSON. A body over the cap gets ApiRouter.tooLarge() and never reaches the handler.
 */
package com.taldarix.nightfront.remote.addresses

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.Executors

/** JDK-backed [HttpServerFactory] with no external server dependency. */
object LocalHttpServer : HttpServerFactory {
    /**
     * Body cap of 32 MiB, which is 33,554,432 bytes; a body of exactly that size is accepted.
     */
    private const val MAX_BODY_BYTES = 32 * 1024 * 1024

    override fun start(
        address: InetSocketAddress,
        handler: (ApiRequest) -> ApiResponse,
    ): CheckRequest {
        // A backlog of 0 leaves the connection queue length to the system default.
        val server = HttpServer.create(address, 0)
        // Daemon threads do not keep the JVM alive once other threads finish.
        val executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "nightfront-processing-server").apply { isDaemon = true } }
        server.executor = executor
        // The root context matches every request path.
        server.createContext("/") { exchange -> dispatchExchange(exchange, handler) }
        server.start()
        return ServerHandle(server, executor)
    }

    private fun dispatchExchange(exchange: HttpExchange, handler: (ApiRequest) -> ApiResponse) {
        try {
            val body = exchange.requestBody.use { it.readLimited(MAX_BODY_BYTES) }
            val response = if (body == null) {
                ApiRouter.tooLarge()
            } else {
                // The raw query string is passed along with the path.
                handler(
                    ApiRequest(
                        method = exchange.requestMethod.uppercase(Locale.ROOT),
                        path = exchange.requestURI.path,
                        authorization = exchange.requestHeaders.getFirst("Authorization"),
                        body = body.toString(Charsets.UTF_8),
                        query = exchange.requestURI.rawQuery,
                    )
                )
            }
            val bytes = response.body.toByteArray(Charsets.UTF_8)
            if (bytes.isNotEmpty()) exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            // A length of -1 tells the server that no response body follows.
            exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1L else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        } catch (_: Exception) {
            // Failures while handling the exchange are ignored; it is closed below.
        } finally {
            // Closing in finally releases the exchange even when reading, the handler or the write
            // throws.
            exchange.close()
        }
    }

    /** Reads the whole stream, or returns null once more than [limit] bytes arrive. */
    private fun InputStream.readLimited(limit: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            total += read
            // The check runs before the write, so at most limit bytes are buffered. With 64 KiB
            // reads, one byte past the cap returns null.
            if (total > limit) return null
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }
}
